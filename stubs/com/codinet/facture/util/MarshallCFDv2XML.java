/*
 * Stand-in for the maker's invoice library (com.codinet.facture), which cannot be had: reads a CFD v2 invoice with
 * StAX, which keeps attributes in document order, and refuses anything that is not one.
 */
package com.codinet.facture.util;

import com.codinet.facture.cfdv2.Comprobante;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MarshallCFDv2XML
{
        public static final String NAMESPACE = "http://www.sat.gob.mx/cfd/2";

        public static Comprobante unmarshalCfdV2( InputStream in ) throws XMLStreamException
        {
                Comprobante comprobante = null;
                XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader( in );
                while (xml.hasNext()) {
                        if (xml.next() != XMLStreamReader.START_ELEMENT) {
                                continue;
                        }
                        if (comprobante == null) {
                                if (!"Comprobante".equals( xml.getLocalName() ) || !NAMESPACE.equals( xml.getNamespaceURI() )
                                    || !"2.0".equals( xml.getAttributeValue( null, "version" ) )) {
                                        throw new XMLStreamException( "El documento no es un comprobante CFD version 2.0" );
                                }
                                comprobante = new Comprobante();
                                comprobante.setCertificado( xml.getAttributeValue( null, "certificado" ) );
                                comprobante.setNoCertificado( xml.getAttributeValue( null, "noCertificado" ) );
                                comprobante.setSello( xml.getAttributeValue( null, "sello" ) );
                        }
                        for (int i = 0; i < xml.getAttributeCount(); i++) {
                                comprobante.getAtributos().add( new String[] { xml.getAttributeLocalName( i ), xml.getAttributeValue( i ) } );
                        }
                }
                xml.close();
                return comprobante;
        }
}
