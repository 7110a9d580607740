/*
 * Tests the ExecuteStoreCert activity end to end under Robolectric. setUp builds the PKI the
 * activity checks: a caller certificate from the app CA, a user certificate and a signing service
 * certificate from the token CA, a registration of the caller through AuthzRequest, and the user
 * key sealed with the PIN. Each test then starts the activity with a CMS-signed request whose
 * dot-separated fields it varies. The success test checks the signed JSON response, the stored
 * certificates and the client status, and the fault test checks the code each bad request ends
 * with.
 */
package my.bririlia.signetclient;

import static my.bririlia.signetclient.TestPki.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.openssl.PEMParser;

import java.io.StringReader;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import my.bririlia.signet.SignetClient;

@RunWith(RobolectricTestRunner.class)
public class ExecuteStoreCertTest {
    /**
     * The only action the activity accepts here; starting it with any other action ends with 402.
     */
    static final String ACTION = "signetclient.intent.action.EXECUTE_STORECERT";
    /**
     * CALLER is both the calling package set on each start and the CN of the caller's certificate;
     * IC goes into the user certificate's SERIALNUMBER.
     */
    static final String CALLER = "com.example.bank", NAME = "ALI BIN ABU", IC = "900101015555", PIN = "123456";

    Context context;
    String appcert, usercert;
    KeyPair userKey, serviceKey;
    X509Certificate serviceCert;
    /**
     * Fields the registration returned, split on dots: [0] is the key digest, [1] the name and [2]
     * the package.
     */
    String[] reg;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The caller certificate must come from the app CA; one from the token CA with the same CN
        // is refused with 403.
        appcert = body(issue(APP_CA, "CN=" + CALLER, newKey().getPublic()));
        userKey = newKey();
        usercert = body(issue(TOKEN_CA, "CN=" + NAME + ",SERIALNUMBER=" + IC, userKey.getPublic()));
        serviceKey = newKey();
        // The service certificate signs every request, and the response must echo its Base64 body
        // back.
        serviceCert = issue(TOKEN_CA, "CN=Token Service", serviceKey.getPublic());
        reg = register(CALLER, appcert, NAME, IC);
        // Sealed with PIN, so only that PIN unseals it; any other PIN ends with 422.
        placeUserKey(context, userKey.getPrivate(), PIN);
    }

    /** The request as the token service signs it: <signeddata>.<certNo>.<digest>.<name>.<package>. */
    Activity execute(String fields, KeyPair key, X509Certificate cert, String app) throws Exception {
        // Extras go as name, value pairs: the signed request as "data", plus the user and caller
        // certificates.
        return start(ExecuteStoreCert.class, ACTION, CALLER, "data", signedRequest(fields, key, cert), "usercert", usercert, "appcert", app);
    }

    /**
     * The valid case: the real service key and certificate, and the registered caller certificate.
     */
    Activity execute(String fields) throws Exception {
        return execute(fields, serviceKey, serviceCert, appcert);
    }

    /**
     * Five fields: encoded payload, certificate number 1001, digest, name and registered package;
     * fields(reg[0], reg[1]) gives exactly the registered set.
     */
    String fields(String digest, String name) {
        return b64("store") + ".1001." + digest + "." + name + "." + reg[2];
    }

    @Test
    public void storesCertificatesAndReturnsSignedResponse() throws Exception {
        Activity a = execute(fields(reg[0], reg[1]));
        Button yes = a.findViewById(IdRes.yes_button);
        // The confirm button starts disabled and becomes enabled only once a PIN is typed.
        assertFalse(yes.isEnabled());
        ((EditText) a.findViewById(IdRes.password_input)).setText(PIN);
        assertTrue(yes.isEnabled());
        yes.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject r = new JSONObject(resultData(a));
        assertEquals("3", r.getString("action"));
        assertEquals("1001", r.getString("certNo"));
        // signedData holds dot-separated parts, and only the first, URL-safe Base64 CMS, is
        // checked.
        CMSSignedData cms = new CMSSignedData(Base64.decode(r.getString("signedData").split("\\.")[0], Base64.URL_SAFE));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509Certificate user = TestPki.certificate(usercert);
        // Verifying with the user certificate shows the response was signed with the user key
        // unsealed by the PIN.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(user)));
        // The signed content is dot-separated: [0] echoes the payload, [1] the digest, [3] the
        // service certificate body in Base64; [2] is not checked.
        String[] out = new String((byte[]) cms.getSignedContent().getContent()).split("\\.");
        assertEquals(b64("store"), out[0]);
        assertEquals(reg[0], out[1]);
        assertEquals(b64(body(serviceCert)), out[3]);
        assertEquals(b64("1000"), out[4]);

        SharedPreferences pref = context.getSharedPreferences("SignetClient_Pref", 0);
        assertEquals(usercert, pref.getString("clientCert", ""));
        // The proxy certificate is stored as PEM, and its signature checks out under the user's
        // public key.
        X509CertificateHolder proxy = (X509CertificateHolder) new PEMParser(new StringReader(pref.getString("proxyCert", ""))).readObject();
        assertTrue(proxy.isSignatureValid(new org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder().build(user.getPublicKey())));
        assertEquals(2, SignetClient.getStatus());
    }

    @Test
    public void faultsEndWithTheirCodes() throws Exception {
        // Started with a wrong action and no extras.
        assertEquals("402", resultData(start(ExecuteStoreCert.class, "other", CALLER)));
        String good = fields(reg[0], reg[1]);
        // Caller certificate issued by the token CA instead of the app CA.
        assertEquals("403", resultData(execute(good, serviceKey, serviceCert, body(issue(TOKEN_CA, "CN=" + CALLER, newKey().getPublic())))));
        // Service certificate issued by the app CA instead of the token CA.
        assertEquals("403", resultData(execute(good, serviceKey, issue(APP_CA, "CN=Token Service", serviceKey.getPublic()), appcert)));
        // Only four fields, with the package missing.
        assertEquals("401", resultData(execute(b64("store") + ".1001." + reg[0] + "." + reg[1])));
        // A name that differs from the registered one.
        assertEquals("428", resultData(execute(fields(reg[0], b64("SOMEONE ELSE")))));
        // A digest of some other key.
        assertEquals("406", resultData(execute(fields(ClientKeyUtils.digestKey("other key"), reg[1]))));

        Activity wrongPin = execute(good);
        ((EditText) wrongPin.findViewById(IdRes.password_input)).setText("654321");
        wrongPin.findViewById(IdRes.yes_button).performClick();
        assertEquals("422", resultData(wrongPin));

        Activity cancelled = execute(good);
        // Cancel ends with 419 and RESULT_CANCELED rather than RESULT_OK.
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertEquals("419", resultData(cancelled));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // After the client state is reset, an otherwise valid request ends with 424.
        SignetClient.reset();
        assertEquals("424", resultData(execute(good)));
    }
}
