/*
 * Stand-in for the maker's invoice library (com.codinet.facture), which cannot be had: a CFD v2 invoice as read by
 * MarshallCFDv2XML, with the root's certificate and seal and every element's attributes in document order.
 */
package com.codinet.facture.cfdv2;

import java.util.ArrayList;
import java.util.List;

public class Comprobante
{
        private String certificado;
        private String noCertificado;
        private String sello;
        /** {nombre, valor} de cada atributo de cada elemento, en el orden del documento */
        private final List<String[]> atributos = new ArrayList<String[]>();

        public String getCertificado() { return certificado; }
        public void setCertificado( String certificado ) { this.certificado = certificado; }
        public String getNoCertificado() { return noCertificado; }
        public void setNoCertificado( String noCertificado ) { this.noCertificado = noCertificado; }
        public String getSello() { return sello; }
        public void setSello( String sello ) { this.sello = sello; }
        public List<String[]> getAtributos() { return atributos; }
}
