/*
 * Shows a single window holding a progress bar that runs from 0 to 7 and is advanced one step per
 * call. The calls must come in order: CreaFrame, then CreaProgreso, then CreaBorde, then SetBorde
 * once per step, then CerrarProgreso. Each creation method uses the field set by the one before
 * it, so calling them out of order throws a NullPointerException.
 */
package create;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.border.TitledBorder;

/**
 * 
 *         Ventana que muestra el progreso de la validacion del certificado.
 */

public class ProgressBarSample
{
        private JFrame frame = null;
        private JProgressBar progreso = null;
        private TitledBorder borde = null;

        public void CreaFrame( String titulo )
        {
                frame = new JFrame( titulo );
                // Closing the window only disposes of this frame and leaves the JVM running.
                frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
        }

        public void CreaProgreso()
        {
                // With a maximum of 7, seven SetBorde calls fill the bar. Any further calls leave
                // it full, because JProgressBar clamps its value to the maximum.
                progreso = new JProgressBar( 0, 7 );
                frame.getContentPane().add( progreso );
        }

        public void CreaBorde()
        {
                borde = BorderFactory.createTitledBorder( "Iniciando" );
                progreso.setBorder( borde );
                frame.setSize( 400, 90 );
                frame.setVisible( true );
        }

        public void SetBorde( String paso )
        {
                borde.setTitle( paso );
                // Moves the bar one step from its current value, so the value counts how many
                // steps have been reported, e.g. the third call shows 3 of 7.
                progreso.setValue( progreso.getValue() + 1 );
                progreso.repaint();
        }

        public void CerrarProgreso()
        {
                frame.dispose();
        }
}
