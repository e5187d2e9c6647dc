/*
 * Runs the same certificate checks as Readcer, but takes the certificate, key, password, RFC,
 * serial and a session date from one database row for the fixed company 1, branch 1. It shows
 * progress in a window and passes error texts to m instead of writing a file. The validity window
 * is checked against three dates in turn: the current time, the first date from
 * RegQuery.getSysdir, and the row's SESION date. generarSello stores the loaded certificate in the
 * static x509certificate, so setTipoError can quote its expiry and main can save it in EXPCER.
 * main needs the order: build the instance (which builds the progress window), connect, query,
 * validate, update, commit.
 */
package create;

import cripfia.AlgoritmoDigestion;
import cripfia.ext.FirmasDigitales;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 *               Clase que puede usarse con la autentificación de Certificados digitales.
 *                         Los datos son recuperados mediante un resulset:
 *                                 * El Certificado
 *                                 * La llave
 *                                 * La contraseña de la llave.
 *                         Valida el numero de certificado, la vigencia y el RFC, y firma una cadena de prueba,
 *                         mostrando el progreso y los errores producidos.
 */

public class Readcer_V2
{
        /**
         * Static; main builds the UPDATE here after validation.
         */
        static String sql;
        static Mensajes m = new Mensajes();
        private String sello = "";
        private FirmasDigitales firmasdigitales = null;
        /**
         * Created once when the class loads and shared by every instance. The constructor builds
         * its frame, and every return path of generarSello closes it.
         */
        public static ProgressBarSample ps = new ProgressBarSample();
        /**
         * Static connection. Conectar must run before main's queries use it.
         */
        static ConexionFirebird cnx = new ConexionFirebird();
        /**
         * Set on each call to generarSello, and null when the certificate could not be loaded.
         * setTipoError case 6 and both branches of main read it.
         */
        static X509Certificate x509certificate = null;
		

        /**
         * Labels the progress window, then connects. A ClassNotFoundException is printed and
         * swallowed, so main goes on to the query even if the driver class is missing.
         */
        public static void Conectar() throws SQLException, FileNotFoundException, IOException
        {               
                try {
                ps.SetBorde("Conectando a base de datos");
                        ConexionFirebird.conectarFirebird();
                } catch (ClassNotFoundException e1) {
                        e1.printStackTrace();
                }
        }

		/**
		 * Same meaning as in Readcer: the last error code, still 0 after a success because success
		 * never calls setTipoError.
		 */
		public int msgError = 0;
		public String msgErrorTxt = null;

        public int getMsgError()
        {
                return msgError;
        }        

        public String getMsgErrorTxt()
        {
                return msgErrorTxt;
        }
        
        public String getSello()
        {
                return sello;
        }
        

        /**
         * Builds the frame, the progress bar and the border in this order, before any SetBorde
         * call. Because ps is static, a second instance would call these again on the same object.
         */
        public Readcer_V2( ){
                firmasdigitales = new FirmasDigitales();
                ps.CreaFrame("Validar Certificado");
                ps.CreaProgreso();
                ps.CreaBorde();
        }
                
        /**
         * Takes the same codes as Readcer.setTipoError but hands the text to m and writes no file.
         */
        private void setTipoError( short err ) throws IOException
        {
        msgError = err;
                        switch( err ){
                                case 1: msgErrorTxt = "NO FUE POSIBLE LEER EL ARCHIVO QUE CONTIENE EL CERTIFICADO";
                                		m.GetMensaje(msgErrorTxt);
                                        break;
                                case 2: msgErrorTxt = "EL RFC DEL USUARIO NO COINCIDE CON EL DEL CERTIFICADO";
                                		m.GetMensaje(msgErrorTxt);
                                        break;
                                case 3: msgErrorTxt = firmasdigitales.getMsgErrorTxt().toUpperCase();
                                		m.GetMensaje(msgErrorTxt);
                                        break;
                                case 4: msgErrorTxt = "LA CONTRASEÑA DE SU CLAVE PRIVADA ES INCORRECTA " +
                                                                          "\n O LOS ARCHIVOS DE SU FIRMA ELECTRÓNICA AVANZADA PUEDEN ESTAR DAÑADOS";
                                		m.GetMensaje(msgErrorTxt);
                                        break;
                                case 5: msgErrorTxt = "EL NUMERO DE CERTIFICADO ES INCORRECTO";
                                		m.GetMensaje(msgErrorTxt);
                                        break;
                                // Only reached after the certificate loaded, so x509certificate is
                                // set. All three date failures use this code and quote notAfter,
                                // even when the date lies before notBefore.
                                case 6: msgErrorTxt = "EL CERTIFICADO YA EXPIRO EL: "+x509certificate.getNotAfter().toLocaleString();
                                		m.GetMensaje(msgErrorTxt);
                                        break;
                                default: msgErrorTxt = "SIN ERRORES";
                                		m.GetMensaje(msgErrorTxt);
                        }
        }

        /**
         * dt is the third date that must fall inside the validity window; main passes the SESION
         * column.
         */
        public boolean generarSello( InputStream RCert, InputStream RLlave, String Pass, String RFC, String cadenaOriginal, String nocert, Date dt )
                throws IOException
        {
                // Each SetBorde call names the step about to run, so the window shows where a
                // failure happened.
                ps.SetBorde("Validando Certificado");
                if (firmasdigitales == null) {
            firmasdigitales = new FirmasDigitales();
        }
        String rfcEnvio = "";
                String rfcCert = "";
                String cadena = "";
                ps.SetBorde("Se carga el certificado");
                // Assigns the static field, so main sees this certificate after the call returns.
                x509certificate = firmasdigitales.cargaCert( RCert );

                if (x509certificate == null) {
                        setTipoError((short)1);
                        // Every false return closes the progress window first; a new exit path
                        // needs the same call.
                        ps.CerrarProgreso();
                        return false;
                }
                ps.SetBorde("Se valida numero de certificado");
                System.out.println( firmasdigitales.certNumSerie(x509certificate) );
                System.out.println( nocert );

	  		//Validacion por NO Certificado
	  		if (!firmasdigitales.certNumSerie(x509certificate).equals(nocert)) {
	       		setTipoError((short)5);
	       		ps.CerrarProgreso();
	      		return false;
	  		}
	  		ps.SetBorde("Se valida vigencia de certificado");
	  		//se toman las fechas del sistema
	  		Date fech[] = RegQuery.getSysdir();
	  		//Validar vigencia de certificado
	                if (( new Date().after( x509certificate.getNotBefore() ) ) &&
	            ( new Date().before( x509certificate.getNotAfter() ) ))
	            {
	                        // Second window check, using the first date returned by
	                        // RegQuery.getSysdir.
	                        if (( fech[0].after( x509certificate.getNotBefore() ) ) &&
	                    ( fech[0].before( x509certificate.getNotAfter() ) ))
	                    {
	                        // Third window check, using the caller's date. All three comparisons
	                        // are strict, so a boundary instant fails.
	                        if (( dt.after( x509certificate.getNotBefore() ) ) &&
	                            ( dt.before( x509certificate.getNotAfter() ) ))
	                        {
		                       	System.out.println( x509certificate.getNotBefore() );
		                       	System.out.println( x509certificate.getNotAfter() );
		
                                //Validacion por RFC
                                rfcCert = firmasdigitales.certRFC( x509certificate );
                                // Prefix comparison: the certificate's RFC is cut to the length of
                                // the given RFC before equals.
                                rfcCert = rfcCert.substring( 0, RFC.length() );
                                ps.SetBorde("Se valida RFC del certificado");
                                if (!RFC.equals(rfcCert))  {
                            setTipoError((short)2);
                            ps.CerrarProgreso();
                            return false;
                                }
                                rfcEnvio = RFC;
	                            // reemplazar & por *, para la generación del sello electrónico
	                            rfcEnvio = rfcEnvio.replace('&','*');
	
	                            //validacion de Contraseña
	                            cadena = "|" + rfcEnvio + "|" + firmasdigitales.certNumSerie(x509certificate) + "|" + cadenaOriginal;
	                            ps.SetBorde("Se valida contraseña");
	                            // Ensures a trailing '|'. For example, "|RFC|123|CADENAORIGINAL"
	                            // becomes "|RFC|123|CADENAORIGINAL|".
	                            if (cadena.charAt(cadena.length()-1) != '|') {
	                        cadena = cadena + "|";
	                    }
	
	                    // MD5 signature over the default-charset bytes, using the key stream and
	                    // the password. A null result means failure.
	                    byte[] firma = firmasdigitales.mGeneraFirmaDigitalBase64
	                                    (cadena.getBytes(), AlgoritmoDigestion.MD5, x509certificate, RLlave, Pass );
	                    if (firma == null) {
	                        // Library code -20 keeps the library's message (code 3); any other
	                        // null result becomes code 4.
	                        if (firmasdigitales.getMsgError() == -20) {
	                                                setTipoError((short)3);
	                                                ps.CerrarProgreso();
	                            return false;
	                                        }
	
	                                        setTipoError((short)4);
	                                        ps.CerrarProgreso();
	                        return false;
	                    }
	                    sello = new String( firma );
	                    ps.CerrarProgreso();
	                    return true;
	                } else {
	                        // The SESION date is outside the window.
	                        setTipoError((short)6);
	                        ps.CerrarProgreso();
	                        return false;
	                }
	            } else {
	                        // The getSysdir date is outside the window.
	                        setTipoError((short)6);
	                        ps.CerrarProgreso();
	                        return false;
	            }
	        } else {
	                        // The current time is outside the window.
	                        setTipoError((short)6);
	                        ps.CerrarProgreso();
	                        return false;
	        }
        }// fin generarSello
        
        
        /**
         * Runs cmd, gathers its standard output line by line with "\n" after each line, then waits
         * for the process to end. Standard error is not read, and an interrupt while waiting is
         * ignored.
         */
        public static String callSystem(String cmd) throws IOException {

            StringBuffer sb = new StringBuffer();
            Process proc = Runtime.getRuntime().exec(cmd);

            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(proc.getInputStream()));


            // Read the output from the command
            String line;
            // Reading until end of stream comes before waitFor, so the output pipe is drained
            // while the process runs.
            while((line = bufferedreader.readLine()) != null) {
                sb.append(line + "\n");
            }            

            try {
                proc.waitFor();
            } catch (InterruptedException e)
            {}

            return sb.toString();
        }


        /**
         * @param arg no se usa; empresa y sucursal son fijas
         * @throws SQLException
         * @throws IOException
         */
        @SuppressWarnings("deprecation")
        public static void main( String[] arg ) throws IOException, SQLException
         {
        	// Company and branch are fixed at "1"; the arg parameter is not read.
        	String args[] = new String[2];
        	args[0] ="1";
        	args[1] ="1";
        	
        // Runs /sbin/hwclock and discards its output.
        callSystem("/sbin/hwclock");
        
       
        ResultSet rs = null;        
        
        		
                //Creamos el objeto readcer!
                Readcer_V2 rc = new Readcer_V2();
                // Runs after the constructor, so the progress window exists when Conectar labels
                // it.
                Conectar();
                // Format used for the EXPCER value.
                SimpleDateFormat format_fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Joins the configuration to its company and entity to get the blobs, password,
                // RFC, serial and SESION date in one row.
                sql = "SELECT * FROM CFD_CONFIG,CNET_EMPRESA,CNET_ENTIDADES " +
                      "WHERE ( CFD_CONFIG.IDEMPRESA = CNET_EMPRESA.IDEMPRESA ) and "+
                      " ( CNET_ENTIDADES.IDENTIDAD = CNET_EMPRESA.IDENTIDAD ) and" +
                      " cfd_config.idEmpresa ="+args[0]+" AND " +
                      " cfd_config.idSucursal = "+args[1];

                        // The BLOB variant of the query is used because the row carries the
                        // certificate and key as blobs.
                        rs = cnx.consultaBLOB(sql, true);
               try {
                                // Only the first matching row is validated.
                                if (rs.next())
                                {
                                        // dirPubKey supplies the certificate bytes and dirPrivKey
                                        // the key bytes, as generarSello uses them.
                                        InputStream in_certificado = new BufferedInputStream(rs.getBlob("dirPubKey").getBinaryStream());
                                        InputStream in_llave = new BufferedInputStream(rs.getBlob("dirPrivKey").getBinaryStream());

                                        if ((in_certificado != null) && (in_llave != null))
                                        {
                                                //generaraprueba firma para aprobar el certificado
                                                String dt = null;
                                                 // The direccion column is passed as the key
                                                 // password. RFC and password are trimmed, but
                                                 // SERIECERTIFICADO is passed untrimmed, so equals
                                                 // compares it exactly as stored.
                                                 if( rc.generarSello( in_certificado, in_llave, rs.getString("direccion").trim(),
                                                                      rs.getString("RFC").trim(), "CADENAORIGINAL", rs.getString("SERIECERTIFICADO"), rs.getDate("SESION") ))
                                                {
                                                        // Success means the certificate loaded, so its
                                                        // notAfter is always available here for EXPCER.
                                                        dt = format_fecha.format(x509certificate.getNotAfter());
                                                        sql = "UPDATE CFD_CONFIG SET estado = 'A', EXPCER = '"+dt+"' WHERE seriecertificado = '" + rs.getString("SERIECERTIFICADO")+"' and idempresa = "+args[0];
                                                        System.out.println( "Aprobado" );
                                                }
                                                else
                                                {
                                                        // Null when the certificate did not load, for
                                                        // example after code 1.
                                                        dt = x509certificate == null ? null : format_fecha.format(x509certificate.getNotAfter());
                                                        // With dt null this yields "SET estado = 'X' WHERE
                                                        // ..."; otherwise ", EXPCER = '<date>'" is inserted
                                                        // before WHERE.
                                                        sql = "UPDATE CFD_CONFIG SET estado = 'X'"+(dt == null ? "" : " , EXPCER = '"+dt+"'")+" WHERE seriecertificado = '" + rs.getString("SERIECERTIFICADO")+"' and idempresa = "+args[0];
                                                        m.GetMensaje("Certificado No Aprobado");
                                                        System.out.println( "No Aprobado" );
                                                }

                                                // The row's serial has already been read into sql,
                                                // so replacing rs with the update result loses
                                                // nothing.
                                                rs = cnx.consulta(sql, false);
                                                cnx.commit();
                                        }
                                 }
                                else
                                {
                                        // No configuration row exists for company 1, branch 1, so
                                        // nothing is validated or updated.
                                        m.GetMensaje("No existe referencia de configuración de esta empresa");
                                }
               } catch (SQLException e)
               {
                   // The message goes to m and the exception is rethrown, so main still ends with
                   // the SQLException.
                   m.GetMensaje(e.getMessage());
                   throw e;
               }
	        }
        
}//FIN Readcer_v2
