/*
 * Builds the certificates, keys and requests the tests feed to the activities. issue reads a CA
 * certificate from the app's assets and its key from the test classpath, then signs a new RSA
 * certificate with the next serial number. placeUserKey seals a key under a PIN into the app's
 * token directory. signedRequest wraps text in CMS SignedData. start launches an activity as a
 * given calling package and returns it after setup, and register uses start to perform a
 * registration and hand back its fields.
 */
package my.bririlia.signetclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.openssl.jcajce.JcaPKCS8Generator;
import org.spongycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' own PKI: the two test CAs whose certificates ship as assets (keys in
 * src/test/resources/testca), and the certificates, sealed keys and signed requests made from them.
 */
final class TestPki {
    /**
     * Asset names; issue picks the app CA key only for APP_CA, so any other name signs with the
     * token CA key.
     */
    static final String APP_CA = "app_trustedca.pem", TOKEN_CA = "signetclient_trustedca.pem";
    /**
     * Milliseconds in one day.
     */
    static final long DAY = 86_400_000L;
    /**
     * Shared by every issue call and never reset, and it is pre-incremented, so the first
     * certificate gets serial 1001.
     */
    private static int serial = 1000;

    static {
        // Added only when absent, so repeated class loads do not register it twice; placeUserKey's
        // setProvider("SC") needs it.
        if (Security.getProvider("SC") == null) Security.addProvider(new BouncyCastleProvider());
    }

    static KeyPair newKey() throws Exception {
        // A fresh 2048-bit RSA pair on each call.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /** A certificate for subject, issued by the CA whose certificate is the named asset, valid from notBefore to notAfter. */
    static X509Certificate issue(String caAsset, String subject, PublicKey key, long notBefore, long notAfter) throws Exception {
        X509Certificate ca;
        // The path is relative, so it resolves against the working directory, which must be the
        // module directory.
        try (PEMParser p = new PEMParser(new FileReader("src/main/assets/" + caAsset))) {
            ca = new JcaX509CertificateConverter().getCertificate((org.spongycastle.cert.X509CertificateHolder) p.readObject());
        }
        PrivateKey caKey;
        // The cast needs an unencrypted PKCS#8 PEM key; any other PEM object makes the cast throw.
        try (PEMParser p = new PEMParser(new InputStreamReader(TestPki.class.getResourceAsStream("/testca/" + (APP_CA.equals(caAsset) ? "app_ca.key" : "token_ca.key"))))) {
            caKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) p.readObject());
        }
        // The issuer is the CA's subject, and signing uses SHA256withRSA with the CA key; no
        // extensions are added.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new JcaX509CertificateHolder(ca).getSubject(), BigInteger.valueOf(++serial), new Date(notBefore), new Date(notAfter),
                new X500Name(subject), key).build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    static X509Certificate issue(String caAsset, String subject, PublicKey key) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from one day before now to 365 days after, so the certificate is already in force
        // when it is checked.
        return issue(caAsset, subject, key, now - DAY, now + 365 * DAY);
    }

    /** The certificate's DER in Base64, the form the app stores and the callers send. */
    static String body(X509Certificate cert) throws Exception {
        // NO_WRAP keeps the encoding on one line, so it can be compared with stored strings as a
        // whole.
        return Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
    }

    static X509Certificate certificate(String body) throws Exception {
        // Base64.DEFAULT also decodes the NO_WRAP output of body.
        return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(Base64.decode(body, Base64.DEFAULT)));
    }

    /** Places the user's key sealed with the PIN in the token store, as onboarding does. */
    static void placeUserKey(Context context, PrivateKey key, String pin) throws Exception {
        // Encrypts the key as PKCS#8 under the PIN with AES-256-CBC, then writes the PEM as
        // user.key.
        write(context, "user.key", pem(new JcaPKCS8Generator(key,
                new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider("SC").setPasssword(pin.toCharArray()).build()).generate()));
    }

    static void write(Context context, String name, String text) throws Exception {
        // The token store is the directory named after the package plus ".token" under the app's
        // files directory; mkdirs is harmless when it already exists.
        File store = new File(context.getFilesDir(), context.getPackageName() + ".token");
        store.mkdirs();
        // Files.write replaces any earlier file of that name.
        Files.write(new File(store, name).toPath(), text.getBytes());
    }

    static String pem(Object o) throws Exception {
        StringWriter out = new StringWriter();
        // Closing the writer flushes the PEM into out before toString reads it.
        try (JcaPEMWriter w = new JcaPEMWriter(out)) {
            w.writeObject(o);
        }
        return out.toString();
    }

    /** CMS SignedData over the text, encapsulated, URL-safe Base64 as the "data" extra carries it. */
    static String signedRequest(String text, KeyPair key, X509Certificate cert) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate()), cert));
        // The signer certificate travels inside the message, so the receiver can check it without
        // another copy.
        g.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        // true encapsulates the text in the message; the encoding matches b64, with no padding and
        // no line breaks.
        return Base64.encodeToString(g.generate(new CMSProcessableByteArray(text.getBytes()), true).getEncoded(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Starts the activity for the intent as the calling package does, extras given as name, value pairs. */
    static <T extends Activity> T start(Class<T> type, String action, String caller, String... extras) {
        Intent intent = new Intent(action);
        // Extras must come in pairs; an odd count makes extras[i + 1] throw.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Set before setup, so the activity sees the caller when it is created.
        shadowOf(controller.get()).setCallingPackage(caller);
        // setup runs the lifecycle through resume, so an activity that finishes at once has its
        // result set by the time it returns.
        return controller.setup().get();
    }

    static String resultData(Activity activity) {
        return shadowOf(activity).getResultIntent().getStringExtra("data");
    }

    /** REQUEST_REG from the caller: gives the "<digest>.<name>.<package>" fields the app returned. */
    static String[] register(String caller, String appcert, String name, String ic) throws Exception {
        Activity reg = start(AuthzRequest.class, "signetclient.intent.action.REQUEST_REG", caller, "appcert", appcert, "name", name, "ic", ic);
        // The JSON's "data" string is "<digest>.<name>.<package>", so the split gives those three
        // in order.
        return new JSONObject(resultData(reg)).getString("data").split("\\.");
    }

    static String b64(String s) {
        // URL-safe without padding, the same encoding signedRequest uses, so encoded fields
        // compare as strings.
        return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
