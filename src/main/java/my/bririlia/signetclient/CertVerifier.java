package my.bririlia.signetclient;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;

/** Checks a calling app's certificate against a CA certificate kept in the assets. */
public class CertVerifier {

    private final Context context;

    public CertVerifier(Context context) {
        this.context = context;
    }

    /**
     * True when the certificate (PEM or bare Base64) is in its validity period, is signed by the
     * CA in the named asset, and its common name is the calling package.
     */
    public boolean verify(String cert, String callingPackage, String caAsset) {
        if (cert == null || callingPackage == null) return false;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate ca = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(CertUtils.readAsset(context, caAsset).getBytes()));
            X509Certificate caller = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(Base64.decode(CertUtils.normalizeCert(cert), Base64.DEFAULT)));
            caller.checkValidity();
            caller.verify(ca.getPublicKey());
            for (RDN rdn : X500Name.getInstance(caller.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN)) {
                if (callingPackage.equals(IETFUtils.valueToString(rdn.getFirst().getValue()))) return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
