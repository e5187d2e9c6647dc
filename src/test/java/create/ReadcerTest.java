/*
 * Runs Readcer end to end against the Firebird database. ConexionFirebird opens its static
 * connection from conexion.properties on the first consulta, and every test then shares that
 * connection. Before each test, preparar empties three tables and inserts one config row carrying
 * SERIE and RFC. The tests then check the ESTADO that Readcer.main leaves in that row and the
 * codes that generarSello reports.
 */
package create;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ReadcerTest
{
        static final String SERIE = "00001000000412345678";
        static final String RFC = "AAA010101AAA";
        List<String> mensajes = new ArrayList<String>();
        ConexionFirebird cnx = new ConexionFirebird();

        @Before
        public void preparar() throws Exception
        {
                // Readcer.m is static, so each test's own list replaces the previous one here.
                // Messages are collected in mensajes instead of opening a dialog.
                Readcer.m = new Mensajes() { public void GetMensaje( String texto ) { mensajes.add( texto ); } };
                cnx.consulta( "DELETE FROM CFD_CONFIG", true );
                cnx.consulta( "DELETE FROM CNET_EMPRESA", true );
                cnx.consulta( "DELETE FROM CNET_ENTIDADES", true );
                // The tables are emptied before these inserts, so each holds exactly one row and
                // later reads of CFD_CONFIG see only this one.
                cnx.consulta( "INSERT INTO CNET_EMPRESA VALUES (1, 10)", true );
                cnx.consulta( "INSERT INTO CNET_ENTIDADES VALUES (10, '" + RFC + "')", true );
                cnx.consulta( "INSERT INTO CFD_CONFIG (IDEMPRESA, IDSUCURSAL, SERIECERTIFICADO) VALUES (1, 1, '" + SERIE + "')", true );
        }

        private String estado( String pass ) throws Exception
        {
                // The arguments are passed in this order: certificate path, key path, password,
                // RFC, certificate serial.
                Readcer.main( new String[] { "src/test/resources/prueba.cer", "src/test/resources/prueba.key", pass, RFC, SERIE } );
                ResultSet rs = cnx.consulta( "SELECT ESTADO FROM CFD_CONFIG", true );
                // Moves to the single row inserted in preparar. ESTADO is expected to be "A" when
                // the certificate is approved and "X" when it is not.
                rs.next();
                return rs.getString( "ESTADO" );
        }

        @Test
        public void apruebaElCertificado() throws Exception
        {
                assertEquals( "A", estado( "12345678a" ) );
                assertTrue( mensajes.isEmpty() );
        }

        @Test
        public void contrasenaIncorrectaNoApruebaYMuestraElError() throws Exception
        {
                assertEquals( "X", estado( "mala" ) );
                assertEquals( Arrays.asList( "LA CONTRASEÑA DE SU CLAVE PRIVADA ES INCORRECTA " ), mensajes );
                assertFalse( new File( "error.txt" ).exists() );
        }

        private Readcer generarSello( String llave, String pass, String rfc, String nocert ) throws Exception
        {
                Readcer rc = new Readcer();
                // Every case here is a failure, so generarSello is expected to return false. The
                // error code and text are then read back from the returned instance.
                assertFalse( rc.generarSello( new FileInputStream( "src/test/resources/prueba.cer" ),
                                new FileInputStream( "src/test/resources/" + llave ), pass, rfc, "CADENAORIGINAL", nocert ) );
                // Deleted in case generarSello wrote one, so no file carries over into the test
                // that asserts error.txt does not exist.
                new File( "error.txt" ).delete();
                return rc;
        }

        @Test
        public void erroresDelSello() throws Exception
        {
                // Each case changes one input and expects its own code: a wrong RFC gives 2, a
                // serial not matching the certificate gives 5, a wrong password gives 4, and a key
                // belonging to another certificate gives 3.
                assertEquals( 2, generarSello( "prueba.key", "12345678a", "BBB010101BBB", SERIE ).getMsgError() );
                assertEquals( 5, generarSello( "prueba.key", "12345678a", RFC, "00001000000400000000" ).getMsgError() );
                assertEquals( 4, generarSello( "prueba.key", "mala", RFC, SERIE ).getMsgError() );
                Readcer otra = generarSello( "otra.key", "12345678a", RFC, SERIE );
                assertEquals( 3, otra.getMsgError() );
                assertEquals( "LA LLAVE PRIVADA NO CORRESPONDE AL CERTIFICADO", otra.getMsgErrorTxt() );
        }
}
