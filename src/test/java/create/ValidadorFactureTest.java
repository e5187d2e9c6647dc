/*
 * Tests ValidadorFacture on a CFD v2 invoice signed with the test key. factura signs CADENA with
 * MD5 and builds the matching XML, and the tests pass it as a file path or as a stream along with
 * a module name. Messages are collected in mensajes; JUnit makes a new instance for each test, so
 * the list starts empty every time.
 */
package create;

import static org.junit.Assert.*;

import cripfia.AlgoritmoDigestion;
import cripfia.ext.FirmasDigitales;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

public class ValidadorFactureTest
{
        /**
         * For the seal to verify, this must equal the original string rebuilt from factura's XML.
         * That string keeps the attribute values in document order and drops sello, noCertificado,
         * certificado, schemaLocation and the empty descuento. Surrounding spaces are trimmed and
         * inner runs of whitespace are collapsed, so " PAGO EN  UNA SOLA\n EXHIBICION" becomes
         * "PAGO EN UNA SOLA EXHIBICION".
         */
        static final String CADENA = "||2.0|A|7|2008-09-24T10:00:00|PAGO EN UNA SOLA EXHIBICION|100.00|115.00|ingreso|AAA010101AAA|COMPAÑÍA DE PRUEBA|1|SERVICIO|100.00|100.00||";
        List<String> mensajes = new ArrayList<String>();
        ValidadorFacture validador = new ValidadorFacture();
        { validador.m = new Mensajes() { public void GetMensaje( String texto ) { mensajes.add( texto ); } }; }

        /** factura firmada con la llave de prueba sobre CADENA */
        private String factura() throws Exception
        {
                byte[] cer = Files.readAllBytes( Paths.get( "src/test/resources/prueba.cer" ) );
                FirmasDigitales fd = new FirmasDigitales();
                // The certificate is loaded from its bytes, and the same bytes are embedded in
                // Base64 as the certificado attribute. This lets the validator check the seal
                // against the certificate carried in the invoice.
                byte[] sello = fd.mGeneraFirmaDigitalBase64( CADENA.getBytes( StandardCharsets.UTF_8 ), AlgoritmoDigestion.MD5, fd.cargaCert( new ByteArrayInputStream( cer ) ),
                                new FileInputStream( "src/test/resources/prueba.key" ), "12345678a" );
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Comprobante xmlns=\"http://www.sat.gob.mx/cfd/2\""
                        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.sat.gob.mx/cfd/2 cfdv2.xsd\""
                        + " version=\"2.0\" serie=\"A\" folio=\"7\" fecha=\"2008-09-24T10:00:00\" sello=\"" + new String( sello ) + "\""
                        + " formaDePago=\" PAGO EN  UNA SOLA\n EXHIBICION\" noCertificado=\"00001000000412345678\" certificado=\"" + Base64.getEncoder().encodeToString( cer ) + "\""
                        + " subTotal=\"100.00\" total=\"115.00\" descuento=\"\" tipoDeComprobante=\"ingreso\"><Emisor rfc=\"AAA010101AAA\" nombre=\"COMPAÑÍA DE PRUEBA\"/>"
                        + "<Conceptos><Concepto cantidad=\"1\" descripcion=\"SERVICIO\" valorUnitario=\"100.00\" importe=\"100.00\"/></Conceptos></Comprobante>";
        }

        private boolean validar( String xml ) throws Exception
        {
                return validador.validarFactura( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ), "PRISE" );
        }

        @Test
        public void facturaFirmadaEsValida() throws Exception
        {
                File archivo = File.createTempFile( "factura", ".xml" );
                archivo.deleteOnExit();
                Files.write( archivo.toPath(), factura().getBytes( StandardCharsets.UTF_8 ) );
                // Uses the path overload. The stream overload is covered by the validar helper.
                assertTrue( validador.validarFactura( archivo.getPath(), "PRISE" ) );
                assertTrue( mensajes.isEmpty() );
        }

        @Test
        public void facturaAlteradaNoEsValida() throws Exception
        {
                // A total of 116.00 changes the rebuilt original string, so the seal no longer
                // matches. A single message is expected.
                assertFalse( validar( factura().replace( "total=\"115.00\"", "total=\"116.00\"" ) ) );
                assertEquals( Arrays.asList( "La firma presenta un error" ), mensajes );
        }

        @Test
        public void documentoQueNoEsCfdV2() throws Exception
        {
                // The first document is cut off and is not well-formed XML. The second has the
                // right namespace but version 3.0. Both are expected to fail with the same
                // message.
                for (String xml : new String[] { "<Comprobante version=\"2.0\"", "<Comprobante xmlns=\"http://www.sat.gob.mx/cfd/2\" version=\"3.0\"/>" }) {
                        try {
                                validar( xml );
                                fail( xml );
                        } catch (Exception e) {
                                assertEquals( "La estructura del objeto comprobante no es valida", e.getMessage() );
                        }
                }
        }

        @Test
        public void demoNoSeLee() throws Exception
        {
                // With module "DEMO", an empty stream is accepted, so the invoice is expected not
                // to be read at all.
                assertTrue( validador.validarFactura( new ByteArrayInputStream( new byte[0] ), "DEMO" ) );
        }
}
