package create;

import javax.swing.JOptionPane;

/**
 * 
 *         Muestra errores y avisos en un cuadro de dialogo.
 */

public class Mensajes
{
        public void GetMensaje( String texto )
        {
                // With a null parent the dialog is centred on screen and blocks until it is
                // closed. Tests override this method to collect the texts instead.
                JOptionPane.showMessageDialog( null, texto );
        }
}
