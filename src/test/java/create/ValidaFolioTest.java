/*
 * Tests ValidaFolio against the tables that hold folio keys. preparar registers the module
 * "PRISE", two folio rows, and three encrypted keys tied to serial 00001000000412345678. Validar
 * is expected to accept a folio number only when the keys of its folio cover it, and NoActivo is
 * expected to mark a folio's keys as inactive.
 */
package create;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

public class ValidaFolioTest
{
        ConexionFirebird cnx = new ConexionFirebird();

        /* llaves hechas con openssl para la serie 00001000000412345678 (README) */
        @Before
        public void preparar() throws Exception
        {
                cnx.consulta( "DELETE FROM CNET_MODULOS", true );
                cnx.consulta( "DELETE FROM CFD_FOLIOS", true );
                cnx.consulta( "DELETE FROM CFD_HCKEY", true );
                cnx.consulta( "INSERT INTO CNET_MODULOS VALUES ('PRISE')", true );
                cnx.consulta( "INSERT INTO CFD_FOLIOS VALUES (1, 1, 1, 150)", true );
                cnx.consulta( "INSERT INTO CFD_FOLIOS VALUES (2, 1, 1, 200)", true );
                // folio 1: 100 folios desde el 1 y 50 desde el 101; folio 2: 100 folios desde el 1
                String[][] llaves = { { "1", "ZgZcce6Jp3DG2ogmZpRDBRZpFUCTH9AFOk+W44Pi/DkrwsfruRc2n3Y7Gtij2aUU" },
                                      { "1", "ZgZcce6Jp3DG2ogmZpRDBTMWgp7KPWlcwnrQcDd8XcMrwsfruRc2n3Y7Gtij2aUU" },
                                      { "2", "VFfCeVxZrw4TOFfAH04LlyuRsqtcvGd241gXkt7b3tdaVT0nOc/jkJxDwneTxcmL" } };
                for (String[] llave : llaves) {
                        // Each key row is stored with state "A" and the current timestamp.
                        cnx.consulta( "INSERT INTO CFD_HCKEY VALUES (" + llave[0] + ", '" + llave[1] + "', '00001000000412345678', 'A', CURRENT_TIMESTAMP)", true );
                }
        }

        @Test
        public void validaFoliosCubiertosPorLasLlaves() throws Exception
        {
                // Folio 1 is covered from 1 to 150, so 120 lies in the second block (101 to 150)
                // and 151 lies just past it. Folio 2's keys reach only 100, so 120 fails there.
                assertTrue( new ValidaFolio( "1", 120 ).Validar() );
                assertFalse( "folio fuera del rango", new ValidaFolio( "1", 151 ).Validar() );
                assertFalse( "las llaves no alcanzan", new ValidaFolio( "2", 120 ).Validar() );
        }

        @Test
        public void modulosQueNoValidanLlaves() throws Exception
        {
                // With the module set to "DL", folio 2 at 120 passes even though its keys do not
                // cover it, so this module is expected to skip the key check.
                cnx.consulta( "UPDATE CNET_MODULOS SET NEMONICO = 'DL'", true );
                assertTrue( new ValidaFolio( "2", 120 ).Validar() );
        }

        @Test
        public void noActivoMarcaLasLlavesDelFolio() throws Exception
        {
                new ValidaFolio( "1", 0 ).NoActivo();
                ResultSet rs = cnx.consulta( "SELECT LIST(ESTADO) FROM (SELECT ESTADO FROM CFD_HCKEY ORDER BY IDFOLIOS)", true );
                rs.next();
                // Ordered by IDFOLIOS, the two keys of folio 1 become "N" while folio 2 keeps "A".
                // After that, a number that validated before no longer does.
                assertEquals( "N,N,A", rs.getString( 1 ) );
                assertFalse( new ValidaFolio( "1", 120 ).Validar() );
        }
}
