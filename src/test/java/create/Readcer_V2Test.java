/*
 * Tests Readcer_V2, which takes no arguments and reads everything from the CFD_CONFIG row. The
 * certificate and key go into that row as binary literals, the password into DIRECCION, and the
 * session date into SESION. Each test runs main and then reads ESTADO and EXPCER, plus the
 * messages captured in place of dialogs. The last test locks the row from a second connection so
 * that the final UPDATE fails.
 */
package create;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class Readcer_V2Test
{
        List<String> mensajes = new ArrayList<String>();
        ConexionFirebird cnx = new ConexionFirebird();

        private static String hex( String archivo ) throws Exception
        {
                // Turns the file into a lowercase hex string, two digits per byte (bytes 0x30 0x82
                // give "3082"). This is the form a Firebird x'...' binary literal needs.
                return HexFormat.of().formatHex( Files.readAllBytes( Paths.get( "src/test/resources", archivo ) ) );
        }

        @Before
        public void preparar() throws Exception
        {
                Readcer_V2.m = new Mensajes() { public void GetMensaje( String texto ) { mensajes.add( texto ); } };
                cnx.consulta( "DELETE FROM CFD_CONFIG", true );
                cnx.consulta( "DELETE FROM CNET_EMPRESA", true );
                cnx.consulta( "DELETE FROM CNET_ENTIDADES", true );
                cnx.consulta( "INSERT INTO CNET_EMPRESA VALUES (1, 10)", true );
                cnx.consulta( "INSERT INTO CNET_ENTIDADES VALUES (10, 'AAA010101AAA')", true );
                // SESION is set to today, so approval is checked against the current date.
                cnx.consulta( "INSERT INTO CFD_CONFIG (IDEMPRESA, IDSUCURSAL, SERIECERTIFICADO, DIRPUBKEY, DIRPRIVKEY, DIRECCION, SESION)"
                                + " VALUES (1, 1, '00001000000412345678', x'" + hex( "prueba.cer" ) + "', x'" + hex( "prueba.key" ) + "', '12345678a', CURRENT_DATE)", true );
        }

        private ResultSet ejecutar() throws Exception
        {
                Readcer_V2.main( new String[0] );
                ResultSet rs = cnx.consulta( "SELECT ESTADO, EXPCER FROM CFD_CONFIG", true );
                rs.next();
                return rs;
        }

        @Test
        public void apruebaYGuardaLaExpiracion() throws Exception
        {
                ResultSet rs = ejecutar();
                assertEquals( "A", rs.getString( "ESTADO" ) );
                // The expected expiration is the test certificate's end date, stored in EXPCER
                // when the certificate is approved.
                assertEquals( Instant.parse( "2045-12-31T23:59:59Z" ), rs.getTimestamp( "EXPCER" ).toInstant() );
                assertTrue( mensajes.isEmpty() );
        }

        @Test
        public void sesionAntesDelCertificadoNoAprueba() throws Exception
        {
                // Moving the session date back to 2019 is expected to reject the certificate, with
                // the expiration message followed by the generic rejection message.
                cnx.consulta( "UPDATE CFD_CONFIG SET SESION = '2019-01-01'", true );
                assertEquals( "X", ejecutar().getString( "ESTADO" ) );
                assertTrue( mensajes.get( 0 ).startsWith( "EL CERTIFICADO YA EXPIRO EL: " ) );
                assertEquals( "Certificado No Aprobado", mensajes.get( 1 ) );
        }

        @Test
        public void certificadoIlegibleNoAprueba() throws Exception
        {
                // A single zero byte cannot be parsed as a certificate.
                cnx.consulta( "UPDATE CFD_CONFIG SET DIRPUBKEY = x'00'", true );
                assertEquals( "X", ejecutar().getString( "ESTADO" ) );
                assertEquals( Arrays.asList( "NO FUE POSIBLE LEER EL ARCHIVO QUE CONTIENE EL CERTIFICADO", "Certificado No Aprobado" ), mensajes );
        }

        /** otro usuario cambia el renglon mientras se valida: el UPDATE falla y se avisa */
        @Test
        public void errorDeLaBaseSeMuestraYSeLanza() throws Exception
        {
                // Each conectarFirebird call replaces the static connection, so reading the field
                // after each call yields two separate connections. The second one stays in the
                // field and is used by later consulta calls.
                ConexionFirebird.conectarFirebird();
                Connection otra = ConexionFirebird.conexion;
                ConexionFirebird.conectarFirebird();
                Connection monitor = ConexionFirebird.conexion;
                // The uncommitted UPDATE keeps a transaction open that holds a write lock on the
                // config row.
                otra.setAutoCommit( false );
                otra.createStatement().execute( "UPDATE CFD_CONFIG SET SESION = SESION" );
                new Thread( () -> {
                        try {
                                // Polls every 100 ms until an active statement (MON$STATE = 1)
                                // starts with the UPDATE under test, meaning it is waiting on the
                                // lock. Only then does it commit, which the test expects to make
                                // that UPDATE fail. STARTING WITH compares case-sensitively, so
                                // the statement text must begin with exactly this lowercase
                                // "estado".
                                while (!monitor.createStatement().executeQuery( "SELECT * FROM MON$STATEMENTS WHERE MON$STATE = 1"
                                                + " AND MON$SQL_TEXT STARTING WITH 'UPDATE CFD_CONFIG SET estado'" ).next()) {
                                        Thread.sleep( 100 );
                                }
                                otra.commit();
                        } catch (Exception e) {
                        }
                } ).start();
                try {
                        // main is expected to throw the SQLException and to have shown exactly its
                        // message, once, before throwing.
                        Readcer_V2.main( new String[0] );
                        fail();
                } catch (SQLException e) {
                        assertEquals( Arrays.asList( e.getMessage() ), mensajes );
                }
        }
}
