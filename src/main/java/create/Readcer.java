/*
 * Checks that a certificate and private key given as streams belong together and fit the caller's
 * data, and records why they do not. generarSello loads the certificate and runs its checks in
 * order: the serial number, then the validity window against the current time, then the RFC
 * prefix. It then signs a test string with the key and password, and keeps the result in sello. On
 * a failure, setTipoError stores a numeric code and a text and overwrites error.txt with that
 * text. main wires this to the database: it looks up the company for the RFC, runs generarSello,
 * marks the CFD_CONFIG row 'A' or 'X', and then reads and deletes error.txt.
 */
package create;

import cripfia.AlgoritmoDigestion;
import cripfia.ext.FirmasDigitales;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * 
 *         Clase que podra usarse con la autentificación de Certificados digitales.
 *         Recibe:
 *             * La ruta del Certificado
 *             * La ruta de la llave
 *             * La contraseña de la llave.
 *         Valida el numero de certificado, la vigencia y el RFC, y firma una cadena de prueba.
 *         El error producido se guarda en el archivo error.txt.
 */

public class Readcer
{
        
        /**
         * Static, so it is shared by all instances; main fills it with one of two UPDATE
         * statements before running it.
         */
        static String sql = null;
        /**
         * Receives the first line of error.txt in main.
         */
        static Mensajes m = new Mensajes();
        /**
         * Stays empty until a call to generarSello succeeds; it then holds the signature bytes
         * turned into text.
         */
        private String sello = "";
        private FirmasDigitales firmasdigitales = null;
        /**
         * Holds the last code given to setTipoError. The success path never calls setTipoError, so
         * after a success this stays 0 and msgErrorTxt stays null.
         */
        public int msgError=0;
        public String msgErrorTxt = null;
        public int getMsgError(){ return msgError; }
        public String getMsgErrorTxt(){ return msgErrorTxt; }
        public String getSello(){ return sello; }

        public Readcer( ){
                firmasdigitales = new FirmasDigitales();
        }
                
        /**
         * Maps the codes used by generarSello to texts: 1 certificate unreadable, 5 serial
         * mismatch, 6 out of validity, 2 RFC mismatch, 3 signing error text taken from
         * FirmasDigitales, and 4 wrong password or damaged files. Any other code gives "SIN
         * ERRORES".
         */
        private void setTipoError( short err ) throws IOException
        {
                msgError = err;
            // FileWriter without append truncates the file, so error.txt only ever holds the
            // latest message.
            BufferedWriter out  = new BufferedWriter( new FileWriter("error.txt") );
                        switch( err ){
                                case 1: msgErrorTxt = "NO FUE POSIBLE LEER EL ARCHIVO QUE CONTIENE EL CERTIFICADO";
                                        out.write(msgErrorTxt);
                                        break;
                                case 2: msgErrorTxt = "EL RFC DEL USUARIO NO COINCIDE CON EL DEL CERTIFICADO";
                                        out.write(msgErrorTxt);
                                        break;
                                // Relies on the failed signing call having set the library's error
                                // text; the text is upper-cased to match the other messages.
                                case 3: msgErrorTxt = firmasdigitales.getMsgErrorTxt().toUpperCase();
                                        out.write(msgErrorTxt);
                                        break;
                                case 4: msgErrorTxt = "LA CONTRASEÑA DE SU CLAVE PRIVADA ES INCORRECTA " +
                                                                          "\n O LOS ARCHIVOS DE SU FIRMA ELECTRÓNICA AVANZADA PUEDEN ESTAR DAÑADOS";
                                        out.write(msgErrorTxt);
                                        break;
                                case 5: msgErrorTxt = "EL NUMERO DE CERTIFICADO ES INCORRECTO";
                                        out.write(msgErrorTxt);
                                        break;
                                case 6: msgErrorTxt = "EL CERTIFICADO YA EXPIRO";
                                        out.write(msgErrorTxt);
                                        break;
                                default: msgErrorTxt = "SIN ERRORES";
                                        out.write(msgErrorTxt);
                        }
                // Closing flushes the buffered text. Without it, error.txt could stay empty.
                out.close();
        }

        /**
         * Returns true only if every check passes and a signature is produced. Each false return
         * has set msgError and written error.txt first. RCert and RLlave are read by the library
         * and are not closed here.
         */
        public boolean generarSello( InputStream RCert, InputStream RLlave, String Pass, String RFC, String cadenaOriginal, String nocert )
                throws IOException
        {
                if (firmasdigitales == null) {
            firmasdigitales = new FirmasDigitales();
        }
                String rfcEnvio = "";
                String rfcCert = "";
                String cadena = "";

                // A null result means the certificate could not be read, which is reported as code
                // 1.
                X509Certificate x509certificate = firmasdigitales.cargaCert( RCert );

                if (x509certificate == null) {
                        setTipoError((short)1);
                        return false;
                }
                System.out.println( firmasdigitales.certNumSerie(x509certificate) );
                System.out.println( nocert );


                //Validacion por NO Certificado
                if (!firmasdigitales.certNumSerie(x509certificate).equals(nocert)) {
                        setTipoError((short)5);
                        return false;
                }

                //Validar vigencia de certificado
                if (( new Date().after( x509certificate.getNotBefore() ) ) &&
                    ( new Date().before( x509certificate.getNotAfter() ) )
                    )
                {
                    System.out.println( x509certificate.getNotBefore() );
                    System.out.println( x509certificate.getNotAfter() );

                                //Validacion por RFC
                                rfcCert = firmasdigitales.certRFC( x509certificate );
                                // Only the leading part of the certificate's RFC is compared, cut
                                // to the length of the given RFC. For example, a 12-character RFC
                                // is checked against the first 12 characters of the certificate
                                // value.
                                rfcCert = rfcCert.substring( 0, RFC.length() );

                                if (!RFC.equals(rfcCert))  {
                            setTipoError((short)2);
                            return false;
                                }

                                // The '&' to '*' swap applies only to the signed string; the
                                // comparison above used the RFC unchanged.
                                rfcEnvio = RFC;
                            // reemplazar & por *, para la generación del sello electrónico
                            rfcEnvio = rfcEnvio.replace('&','*');

                            //validacion de Contraseña
                            cadena = "|" + rfcEnvio + "|" + firmasdigitales.certNumSerie(x509certificate) + "|" + cadenaOriginal;

                            // Makes the string end in '|'. With RFC "ABC010203XY1", serial "123"
                            // and "CADENAORIGINAL", it becomes
                            // "|ABC010203XY1|123|CADENAORIGINAL|". An empty cadenaOriginal already
                            // ends in '|', so nothing is added.
                            if (cadena.charAt(cadena.length()-1) != '|') {
                        cadena = cadena + "|";
                    }

                    // Signs the bytes, taken in the platform's default charset, with an MD5
                    // digest, the key stream and the password. A null result means the signing
                    // failed.
                    byte[] firma = firmasdigitales.mGeneraFirmaDigitalBase64
                                    (cadena.getBytes(), AlgoritmoDigestion.MD5, x509certificate, RLlave, Pass );
                    if (firma == null) {
                        // Only library code -20 keeps the library's own message (code 3). Any
                        // other signing failure is reported as code 4.
                        if (firmasdigitales.getMsgError() == -20) {
                                                setTipoError((short)3);
                            return false;
                                        }

                                        setTipoError((short)4);
                        return false;
                    }
                    sello = new String( firma );
                    return true;
                } else {
                        // Reached when the current time is not strictly after notBefore and before
                        // notAfter, so both boundary instants fail as well.
                        setTipoError((short)6);
                        return false;
                }

        }// fin generarSello

        /**
         * @param args ruta del certificado, ruta de la llave, contraseña, RFC y numero de certificado
         * @throws SQLException
         * @throws IOException
         */
        @SuppressWarnings("deprecation")
        public static void main( String[] args ) throws IOException, SQLException
        {
        // The same connection serves both the lookup and the update, and is committed at the end.
        ConexionFirebird cnx = new ConexionFirebird();
        ResultSet rs = null;
        long idempresa = 0;
        
        // args[0] is the certificate path and args[1] the key path. A missing file throws here,
        // before any database work.
        InputStream in_certificado = new BufferedInputStream( new FileInputStream( new File( args[0] ) ) );
        InputStream in_llave = new BufferedInputStream( new FileInputStream( new File( args[1] ) ) );       

                //Creamos el objeto readcer!
                Readcer rc = new Readcer();
                
                // se escapan las comillas del numero de certificado para la consulta
                String serieSql = args[4].replace("'", "''");

                // se toma la empresa a la que pertenece el RFC
                rs = cnx.consulta( "SELECT CNET_EMPRESA.IDEMPRESA FROM CNET_EMPRESA, CNET_ENTIDADES WHERE CNET_ENTIDADES.IDENTIDAD = CNET_EMPRESA.IDENTIDAD" +
                                   " AND CNET_ENTIDADES.RFC = '" + args[3].replace("'", "''") + "'", true );
                // If no entity has that RFC, idempresa stays 0 and the UPDATE below targets
                // idempresa = 0.
                if (rs.next()) idempresa = rs.getLong( "IDEMPRESA" );

                //generaraprueba firma para aprobar el certificado
                 if( rc.generarSello( in_certificado, in_llave, args[2], args[3], "CADENAORIGINAL", args[4] ) )
                {
                        // 'A' is written only when generarSello returned true.
                        sql = "UPDATE CFD_CONFIG SET estado = 'A' WHERE seriecertificado = '" + serieSql+"' and idempresa = "+idempresa;
        System.out.println( "Aprobado" );
                }
                else
                {
                        // 'X' covers every failure code alike; the reason is only in error.txt.
                        sql = "UPDATE CFD_CONFIG SET estado = 'X' WHERE seriecertificado = '" + serieSql+"' and idempresa = "+idempresa;
        System.out.println( "No Aprobado" );
                }
       
        // The statement is run with the flag false, then committed, so the state change is saved
        // before the error file is read.
        rs = cnx.consulta(sql, false);
        cnx.commit();

                //leemos el archivo de error en caso de existir.
                File fichero = new File( "error.txt" );
                // The success path never writes error.txt, so normally it exists only after a
                // failure in this run.
                if (fichero.exists()){
                        BufferedReader in = new BufferedReader( new FileReader( "error.txt" ) );
                                // The first line goes to m. The second readLine prints the rest of
                                // code 4's two-line message; for the single-line messages it
                                // prints "null".
                                m.GetMensaje(in.readLine());
                                System.out.println(in.readLine());
                        in.close();
                        // Deleted so the next run does not show this message again.
                        fichero.delete();
                }
        }
        
}//FIN Readcer
