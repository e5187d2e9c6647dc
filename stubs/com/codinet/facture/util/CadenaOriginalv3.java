/*
 * Stand-in for the maker's invoice library (com.codinet.facture), which cannot be had: the original string of a
 * CFD v2 invoice, "||" and the attribute values of every element in document order joined by "|", then "||".
 */
package com.codinet.facture.util;

import com.codinet.facture.cfdv2.Comprobante;

import java.util.Arrays;
import java.util.List;

public class CadenaOriginalv3
{
        /** atributos que no forman parte de la cadena original */
        private static final List<String> OMITIDOS = Arrays.asList( "sello", "noCertificado", "certificado", "schemaLocation" );

        private String cadenaOriginal = null;

        public void generarCadenaOriginal( Comprobante comprobante )
        {
                StringBuilder cadena = new StringBuilder( "|" );
                for (String[] atributo : comprobante.getAtributos()) {
                        String valor = atributo[1].trim().replaceAll( "\\s+", " " );
                        if (!OMITIDOS.contains( atributo[0] ) && !valor.isEmpty()) {
                                cadena.append( '|' ).append( valor );
                        }
                }
                cadenaOriginal = cadena.append( "||" ).toString();
        }

        public String getCadenaOriginalUTF8()
        {
                return cadenaOriginal;
        }
}
