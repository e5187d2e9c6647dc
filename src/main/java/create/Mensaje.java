package create;

/**
 * 
 *         Muestra un mensaje en un cuadro de dialogo.
 */

public class Mensaje
{
        public void Mensajes( String texto )
        {
                new Mensajes().GetMensaje( texto );
        }
}
