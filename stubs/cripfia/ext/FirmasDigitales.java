/*
 * Stand-in for the SAT signing library (cripfia), which cannot be had: loads SAT certificates, signs with a SAT
 * private key (.key, PKCS#8 DER encrypted with a password, decrypted by BouncyCastle) and verifies signatures.
 */
package cripfia.ext;

import cripfia.AlgoritmoDigestion;
import gob.sat.sgi.SgiLibException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class FirmasDigitales
{
        /** x500UniqueIdentifier, donde el SAT guarda "RFC / RFC o CURP" */
        private static final ASN1ObjectIdentifier RFC_OID = new ASN1ObjectIdentifier( "2.5.4.45" );

        private int msgError = 0;
        private String msgErrorTxt = null;

        public int getMsgError() { return msgError; }
        public String getMsgErrorTxt() { return msgErrorTxt; }

        /** @return el certificado, o null si no se puede leer */
        public X509Certificate cargaCert( InputStream in )
        {
                try {
                        return (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( in );
                } catch (Exception e) {
                        return null;
                }
        }

        public X509Certificate cargaCertBase64( String certificado )
        {
                try {
                        return cargaCert( new ByteArrayInputStream( Base64.getMimeDecoder().decode( certificado ) ) );
                } catch (RuntimeException e) {
                        return null;
                }
        }

        /** el numero de serie leido como caracteres ASCII, como lo escribe el SAT */
        public String certNumSerie( X509Certificate cert )
        {
                return new String( cert.getSerialNumber().toByteArray(), StandardCharsets.US_ASCII );
        }

        public String certRFC( X509Certificate cert )
        {
                RDN rfc = X500Name.getInstance( cert.getSubjectX500Principal().getEncoded() ).getRDNs( RFC_OID )[0];
                return ((ASN1String) rfc.getFirst().getValue()).getString();
        }

        /** @return la firma en Base64, o null con el error en getMsgError() y getMsgErrorTxt() */
        public byte[] mGeneraFirmaDigitalBase64( byte[] datos, AlgoritmoDigestion alg, X509Certificate cert, InputStream llave, String pass )
        {
                PrivateKey privada;
                try {
                        PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo( llave.readAllBytes() );
                        privada = new JcaPEMKeyConverter().getPrivateKey(
                                info.decryptPrivateKeyInfo( new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider( new BouncyCastleProvider() ).build( pass.toCharArray() ) ) );
                } catch (Exception e) {
                        msgError = -21;
                        msgErrorTxt = "No fue posible leer la llave privada o la contraseña es incorrecta";
                        return null;
                }
                if (!((RSAPrivateKey) privada).getModulus().equals( ((RSAPublicKey) cert.getPublicKey()).getModulus() )) {
                        msgError = -20;
                        msgErrorTxt = "La llave privada no corresponde al certificado";
                        return null;
                }
                try {
                        Signature firma = Signature.getInstance( alg.name() + "withRSA" );
                        firma.initSign( privada );
                        firma.update( datos );
                        msgError = 0;
                        msgErrorTxt = null;
                        return Base64.getEncoder().encode( firma.sign() );
                } catch (GeneralSecurityException e) {
                        msgError = -22;
                        msgErrorTxt = "No fue posible generar la firma: " + e.getMessage();
                        return null;
                }
        }

        public boolean mVerificaFirmaDigitalBase64( byte[] firmaBase64, X509Certificate cert, byte[] datos ) throws SgiLibException
        {
                if (cert == null) {
                        throw new SgiLibException( "No fue posible leer el certificado", null );
                }
                try {
                        Signature firma = Signature.getInstance( "MD5withRSA" );
                        firma.initVerify( cert.getPublicKey() );
                        firma.update( datos );
                        return firma.verify( Base64.getMimeDecoder().decode( firmaBase64 ) );
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                        throw new SgiLibException( "No fue posible verificar la firma: " + e.getMessage(), e );
                }
        }
}
