package my.bririlia.signet;

import android.app.Activity;
import android.content.Context;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.openssl.jcajce.JcaPKCS8Generator;
import org.spongycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.spongycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.bririlia.signetclient.CMS_Output;

/**
 * The app's token library. The token store is a folder under the app's files: the user's private
 * key sealed with the PIN (user.key, an encrypted PKCS#8 PEM that onboarding puts there), and once
 * a certificate is stored, the client certificate (client.pem) with the proxy certificate and its
 * key sealed with the device secret (proxy.pem, proxy.key).
 */
public final class SignetClient {

    private static final String USER_KEY = "user.key";
    private static final String CLIENT_CERT = "client.pem";
    private static final String PROXY_CERT = "proxy.pem";
    private static final String PROXY_KEY = "proxy.key";
    private static final String SC = BouncyCastleProvider.PROVIDER_NAME;

    private static File store;

    static {
        if (Security.getProvider(SC) == null) Security.addProvider(new BouncyCastleProvider());
    }

    private SignetClient() {
    }

    /** Points the library at the token store of the running package. */
    public static void writePackagePath(Context context, Activity activity) {
        store = tokenStore(activity);
    }

    private static File tokenStore(Context context) {
        return new File(context.getFilesDir(), context.getPackageName() + ".token");
    }

    /** 2 when a client certificate is stored, 1 when only the user's key is there, 0 otherwise. */
    public static int getStatus() {
        if (store == null || !new File(store, USER_KEY).isFile()) return 0;
        return new File(store, CLIENT_CERT).isFile() ? 2 : 1;
    }

    /** Empties the token store. */
    public static void reset() {
        File[] files = store == null ? null : store.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
    }

    /**
     * 1 when the certificate's subject has that name (CN) and IC (SERIALNUMBER), the PIN opens the
     * user's key and the certificate holds its public key; 0 otherwise.
     */
    public static int matchCertificate(Context context, String pemCert, String name, String ic, String pin, String uid, boolean checkValidity) {
        try {
            X509Certificate cert = readCertificates(new StringReader(pemCert)).get(0);
            if (checkValidity) cert.checkValidity();
            X500Name subject = new JcaX509CertificateHolder(cert).getSubject();
            if (!name.trim().equalsIgnoreCase(attribute(subject, BCStyle.CN)) || !ic.trim().equals(attribute(subject, BCStyle.SERIALNUMBER)))
                return 0;
            PrivateKey key = openKey(new File(tokenStore(context), USER_KEY), pin);
            return holdsKey(cert, key) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * CMS SignedData over the data with the user's key and the given certificate chain (first the
     * signer's); null when the PIN does not open the key or signing fails.
     */
    public static byte[] signCMS(Context context, byte[] data, String pin, String pemChain, String digestAlgorithm, String uid, boolean detached) {
        try {
            return sign(data, openKey(new File(tokenStore(context), USER_KEY), pin), readCertificates(new StringReader(pemChain)), digestAlgorithm, detached);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * CMS SignedData over the data with the proxy key, which the device secret opens, and the proxy
     * certificate; null when the key does not open or signing fails.
     */
    public static byte[] signProxyCMS(Context context, byte[] data, String digestAlgorithm, String uid, boolean detached) {
        try {
            File dir = tokenStore(context);
            return sign(data, openKey(new File(dir, PROXY_KEY), uid), readCertificates(new FileReader(new File(dir, PROXY_CERT))), digestAlgorithm, detached);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks a CMS SignedData: 0 with the content and the signer's PEM when a signature verifies
     * with a certificate the trusted CA issued; 401 when the message does not parse or verify,
     * 403 when its signer is not trusted.
     */
    public static CMS_Output verifyCMS(Context context, byte[] cms, String trustedCaPem) {
        try {
            CMSSignedData signed = new CMSSignedData(cms);
            List<X509Certificate> cas = readCertificates(new StringReader(trustedCaPem));
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(SC);
            for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
                for (Object holder : signed.getCertificates().getMatches(signer.getSID())) {
                    X509Certificate cert = converter.getCertificate((X509CertificateHolder) holder);
                    if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SC).build(cert)))
                        return new CMS_Output(401, null, null);
                    if (!issuedBy(cert, cas))
                        return new CMS_Output(403, null, null);
                    byte[] content = (byte[]) signed.getSignedContent().getContent();
                    return new CMS_Output(0, content, toPem(cert).getBytes());
                }
            }
        } catch (Exception e) {
            // unreadable message or signature
        }
        return new CMS_Output(401, null, null);
    }

    /**
     * Makes a new proxy key and a certificate for it that the user's key signs, with the nonce's
     * digest as serial. Stores the user's certificate, the proxy certificate and the proxy key
     * (sealed with the device secret); gives the proxy certificate as PEM, or null when the PIN
     * does not open the user's key.
     */
    public static String generateProxyCertificate(Context context, String nonce, String pemUserCert, String pin, String uid) {
        try {
            File dir = tokenStore(context);
            PrivateKey userKey = openKey(new File(dir, USER_KEY), pin);
            X509Certificate userCert = readCertificates(new StringReader(pemUserCert)).get(0);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair proxy = generator.generateKeyPair();
            X500Name issuer = new JcaX509CertificateHolder(userCert).getSubject();
            X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "Proxy " + attribute(issuer, BCStyle.CN))
                    .addRDN(BCStyle.SERIALNUMBER, attribute(issuer, BCStyle.SERIALNUMBER)).build();
            BigInteger serial = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(nonce.getBytes()));
            X509CertificateHolder holder = new JcaX509v3CertificateBuilder(issuer, serial, new Date(), userCert.getNotAfter(), subject, proxy.getPublic())
                    .build(new JcaContentSignerBuilder(signatureAlgorithm(null, userKey)).setProvider(SC).build(userKey));
            String proxyPem = toPem(new JcaX509CertificateConverter().setProvider(SC).getCertificate(holder));

            write(dir, CLIENT_CERT, toPem(userCert));
            write(dir, PROXY_CERT, proxyPem);
            write(dir, PROXY_KEY, toPem(new JcaPKCS8Generator(proxy.getPrivate(),
                    new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider(SC).setPasssword(uid.toCharArray()).build())));
            return proxyPem;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] sign(byte[] data, PrivateKey key, List<X509Certificate> chain, String digestAlgorithm, boolean detached) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(SC).build())
                .build(new JcaContentSignerBuilder(signatureAlgorithm(digestAlgorithm, key)).setProvider(SC).build(key), chain.get(0)));
        generator.addCertificates(new JcaCertStore(chain));
        return generator.generate(new CMSProcessableByteArray(data), !detached).getEncoded();
    }

    private static String signatureAlgorithm(String digestAlgorithm, PrivateKey key) {
        String keyAlgorithm = key.getAlgorithm().startsWith("EC") ? "ECDSA" : key.getAlgorithm();
        return (digestAlgorithm == null ? "SHA256" : digestAlgorithm) + "with" + keyAlgorithm;
    }

    private static PrivateKey openKey(File file, String secret) throws Exception {
        try (PEMParser parser = new PEMParser(new FileReader(file))) {
            PKCS8EncryptedPrivateKeyInfo sealed = (PKCS8EncryptedPrivateKeyInfo) parser.readObject();
            return new JcaPEMKeyConverter().setProvider(SC).getPrivateKey(
                    sealed.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(SC).build(secret.toCharArray())));
        }
    }

    /** Signs a probe with the key and checks it with the certificate's public key. */
    private static boolean holdsKey(X509Certificate cert, PrivateKey key) throws Exception {
        byte[] probe = new byte[32];
        new java.security.SecureRandom().nextBytes(probe);
        java.security.Signature signer = java.security.Signature.getInstance(signatureAlgorithm(null, key), SC);
        signer.initSign(key);
        signer.update(probe);
        byte[] signature = signer.sign();
        java.security.Signature verifier = java.security.Signature.getInstance(signatureAlgorithm(null, key), SC);
        verifier.initVerify(cert.getPublicKey());
        verifier.update(probe);
        return verifier.verify(signature);
    }

    private static boolean issuedBy(X509Certificate cert, List<X509Certificate> cas) {
        for (X509Certificate ca : cas) {
            try {
                if (!cert.getIssuerX500Principal().equals(ca.getSubjectX500Principal())) continue;
                cert.verify(ca.getPublicKey());
                cert.checkValidity();
                return true;
            } catch (Exception e) {
                // not this CA
            }
        }
        return false;
    }

    private static List<X509Certificate> readCertificates(Reader pem) throws IOException, java.security.cert.CertificateException {
        List<X509Certificate> certs = new ArrayList<>();
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(SC);
        try (PEMParser parser = new PEMParser(pem)) {
            Object o;
            while ((o = parser.readObject()) != null) {
                if (o instanceof X509CertificateHolder) certs.add(converter.getCertificate((X509CertificateHolder) o));
            }
        }
        if (certs.isEmpty()) throw new IOException("no certificate");
        return certs;
    }

    /** The first value of that attribute in the name, or "" without one. */
    public static String attribute(X500Name name, org.spongycastle.asn1.ASN1ObjectIdentifier type) {
        RDN[] rdns = name.getRDNs(type);
        return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
    }

    private static String toPem(Object o) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(o);
        }
        return out.toString();
    }

    private static void write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, name))) {
            out.write(text);
        }
    }
}
