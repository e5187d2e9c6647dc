package create;

import com.codinet.facture.cfdv2.Comprobante;
import com.codinet.facture.util.CadenaOriginalv3;
import com.codinet.facture.util.MarshallCFDv2XML;

import cripfia.Errores_Cripfia;
import cripfia.ext.FirmasDigitales;

import gob.sat.sgi.SgiLibException;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Clase para validar una factura
 */
public class ValidadorFacture {

    Mensajes m = new Mensajes();
    Errores_Cripfia err = new Errores_Cripfia();

    /**
     * Constructor base
     */
    public ValidadorFacture() {
    }

    /**
     * Valida si una factura es correcta
     * @param factura InputStream con la factura CFDv2
     * @return <code>true</code> si la factura es correcta, <code>false</code> en caso contrario
     * @throws java.lang.Exception levanta una excepción si la estructura de la factura no es correcta
     */
    public boolean validarFactura(InputStream factura,String nemonico) throws Exception {
        Comprobante comprobante = null;
        boolean isComprobanteValido = false;

        // DEMO and BRIDD skip both checks and return true without reading the stream. A null
        // nemonico throws a NullPointerException.
        if (nemonico.equals("DEMO") || nemonico.equals("BRIDD")) {
            m.GetMensaje("La estructura del objeto comprobante es un demo");
            isComprobanteValido = true;
        } else {
            // comprobante valida estructura
            try {
                // A structure error throws; a signature error returns false.
                comprobante=MarshallCFDv2XML.unmarshalCfdV2(factura);
            } catch (Exception ex) {
                ex.printStackTrace();
                m.GetMensaje("La estructura del objeto comprobante no es valida");
                throw new Exception("La estructura del objeto comprobante no es valida");
            }


            // comprobar el sello
            CadenaOriginalv3 cadenaoriginal = new CadenaOriginalv3();
            // The original string is rebuilt from the parsed invoice and is verified as UTF-8
            // bytes.
            cadenaoriginal.generarCadenaOriginal(comprobante);
            String cadenaOriginal = cadenaoriginal.getCadenaOriginalUTF8();

            try {
                System.out.println("Numero de serie certificado: " + new FirmasDigitales().certNumSerie(new FirmasDigitales().cargaCertBase64(comprobante.getCertificado())));
                System.out.println("Numero de serie comprobante: " + comprobante.getNoCertificado());
                System.out.println("Sello: " + comprobante.getSello());
                System.out.println("Cadena original: " + cadenaoriginal.getCadenaOriginalUTF8());
                // The sello is checked against the certificate embedded in the invoice.
                // NoCertificado is only printed, never compared with that certificate's serial.
                isComprobanteValido = new FirmasDigitales().mVerificaFirmaDigitalBase64(comprobante.getSello().getBytes(), new FirmasDigitales().cargaCertBase64(comprobante.getCertificado()), cadenaOriginal.getBytes("UTF-8"));
               
                if (!isComprobanteValido) {
                    m.GetMensaje("La firma presenta un error");
                }
            } catch (SgiLibException ex) {
               
                    // A library error yields false with the library's own message.
                    m.GetMensaje(ex.getMessage());
               
            } catch (Exception ex) {
                ex.printStackTrace();
                m.GetMensaje("El sello no es valido");
            }
        }
        return isComprobanteValido;
    }

    /**
     * Valida si una factura es correcta
     * @param urlFactura ruta del archivo de la factura CFDv2
     * @return <code>true</code> si la factura es correcta, <code>false</code> en caso contrario
     * @throws java.lang.Exception levanta una excepción si la estructura de la factura no es correcta
     */
    public boolean validarFactura(String urlFactura,String nemonico) throws Exception {
        // A missing file throws FileNotFoundException before any check runs.
        return this.validarFactura(new FileInputStream(urlFactura),nemonico);
    }

    /**
     * Arguments: invoice path, then nemonico. Exceptions are printed and the program exits
     * normally.
     */
    public static void main(String[] args) throws Exception {
        try {
            System.out.println((new ValidadorFacture()).validarFactura(args[0],args[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
