package my.bririlia.signetclient;

import android.content.Context;
import android.util.Base64;

import my.bririlia.signet.SignetClient;

import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.cert.X509CertificateHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CertUtils {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private CertUtils() {
    }

    /** The bare Base64 body of a PEM (or of an already bare certificate), without white space. */
    public static String normalizeCert(String cert) {
        return cert.replaceAll("-----(BEGIN|END) [A-Z0-9 ]+-----", "").replaceAll("\\s+", "");
    }

    /** The PEM with its body wrapped at 64 columns and "\n" line ends. */
    public static String normalizePem(String pem) {
        Matcher m = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----").matcher(pem);
        String type = m.find() ? m.group(1) : "CERTIFICATE";
        return "-----BEGIN " + type + "-----\n" + wrapLines(normalizeCert(pem), 64) + "-----END " + type + "-----\n";
    }

    /** Cuts the text into lines of the given width, each ended by "\n". */
    public static String wrapLines(String text, int width) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i += width) {
            out.append(text, i, Math.min(text.length(), i + width)).append('\n');
        }
        return out.toString();
    }

    /** The certificate's serial number in decimal, as listed in cert_numbers; "" when unreadable. */
    public static String iconKeyFor(String cert) {
        try {
            byte[] der = Base64.decode(normalizeCert(cert), Base64.DEFAULT);
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            return x509.getSerialNumber().toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The certificate's subject CN, the holder's name; "" when unreadable. */
    public static String commonName(String cert) {
        try {
            return SignetClient.attribute(new X509CertificateHolder(Base64.decode(normalizeCert(cert), Base64.DEFAULT)).getSubject(), BCStyle.CN);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * "<signed data>.<tag>": the CMS in URL-safe Base64, and an HMAC-SHA256 keyed with the caller's
     * session key over the certificate number and the encoded CMS.
     */
    public static String encodeSignedPayload(byte[] pkcs7, String sessionKey, String certNo) throws Exception {
        String encoded = Base64.encodeToString(pkcs7, FLAGS);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sessionKey.getBytes(), "HmacSHA256"));
        byte[] tag = mac.doFinal((certNo + "." + encoded).getBytes());
        return encoded + "." + Base64.encodeToString(tag, FLAGS);
    }

    /** The asset's text, or "" when it cannot be read. */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** The rest of the stream. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
