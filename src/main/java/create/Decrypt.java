package create;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 *         Desencripta las llaves de folios (CKEY de CFD_HCKEY).
 *         La llave AES es el MD5 del numero de serie seguido del id del folio.
 */

public class Decrypt
{
        String idfolio;

        public Decrypt( String idf )
        {
                idfolio = idf;
        }

        public String desencriptar( String ckey, String nserie ) throws IOException
        {
                try {
                        // MD5 gives 16 bytes, so this is AES-128. Serie "00001000000412345678" and
                        // folio "1" hash the string "000010000004123456781".
                        byte[] llave = MessageDigest.getInstance( "MD5" ).digest( (nserie + idfolio).getBytes(StandardCharsets.UTF_8) );
                        Cipher cipher = Cipher.getInstance( "AES/ECB/PKCS5Padding" );
                        cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec(llave, "AES") );
                        // ckey must be Base64. Bad Base64 throws IllegalArgumentException, which
                        // is not wrapped. A wrong key usually fails the padding check and becomes
                        // IOException.
                        return new String( cipher.doFinal(Base64.getDecoder().decode(ckey)), StandardCharsets.UTF_8 );
                } catch (GeneralSecurityException e) {
                        throw new IOException( "NO FUE POSIBLE DESENCRIPTAR LA LLAVE DEL FOLIO " + idfolio, e );
                }
        }

        /** quita los ceros a la izquierda, dejando al menos un caracter */
        public String quitarceros( String s )
        {
                // The lookahead keeps the last character: "0042" gives "42", "000" gives "0", and
                // "" stays "".
                return s.replaceFirst( "^0+(?!$)", "" );
        }
}
