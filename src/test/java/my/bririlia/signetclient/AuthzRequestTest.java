/*
 * Tests AuthzRequest, the activity that other apps start with actions prefixed
 * signetclient.intent.action.REQUEST_. Each request ends with a result whose data is read via
 * resultData: either a bare code or JSON with an action number and a dot-separated data field.
 * TestPki helpers issue the calling app's certificate and the user's certificate from test CAs and
 * place the PIN-sealed user key. A typical request starts the activity and answers its dialog with
 * answer. Where the action needs it, ekyc then feeds back an EverificationActivity result, and the
 * test reads the result code and data. State lives in SignetClient_Pref and in files, which ready
 * seeds.
 */
package my.bririlia.signetclient;

import static my.bririlia.signetclient.TestPki.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import my.bririlia.digitalid.EverificationActivity;
import my.bririlia.signet.SignetClient;

@RunWith(RobolectricTestRunner.class)
public class AuthzRequestTest {
    /**
     * CALLER matches the CN of appcert. SELF is this app's package, used for INTERNAL_ actions and
     * for requests made without an appcert.
     */
    static final String PREFIX = "signetclient.intent.action.REQUEST_", SELF = "my.bririlia.signetclient";
    static final String CALLER = "com.example.bank", NAME = "ALI BIN ABU", IC = "900101015555", PIN = "123456";

    Context context;
    SharedPreferences pref;
    String appcert;
    KeyPair userKey;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        pref = context.getSharedPreferences("SignetClient_Pref", 0);
        // Issued by APP_CA for CN=com.example.bank, so a request that names another caller with it
        // is refused with 403.
        appcert = body(issue(APP_CA, "CN=" + CALLER, newKey().getPublic()));
        userKey = newKey();
    }

    Activity request(String action, String caller, String... extras) {
        return start(AuthzRequest.class, PREFIX + action, caller, extras);
    }

    /** Status 2: the user's key and the client certificate (valid over the given days) are stored. */
    X509Certificate ready(double fromDays, double toDays) throws Exception {
        long now = System.currentTimeMillis();
        // fromDays and toDays are day offsets from now. ready(-1, 365) makes a certificate valid
        // from yesterday for a year, and ready(-400, -0.5) one that expired half a day ago.
        X509Certificate cert = issue(TOKEN_CA, "CN=" + NAME + ",SERIALNUMBER=" + IC, userKey.getPublic(), now + (long) (fromDays * DAY), now + (long) (toDays * DAY));
        // Stores the sealed key, client.pem, and the preferences holding the certificate body and
        // the name and IC in b64.
        placeUserKey(context, userKey.getPrivate(), PIN);
        write(context, "client.pem", pem(cert));
        pref.edit().putString("clientCert", body(cert)).putString("name", b64(NAME)).putString("ic", b64(IC)).commit();
        return cert;
    }

    /** Answers the signing dialog (typing the PIN where it asks one) and gives its title and message. */
    static String answer(boolean confirm, String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are joined with | so a test can compare both in one string.
        String shown = shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
        // Only dialogs that ask for a PIN have pin_input; pass null for the others.
        if (pin != null) ((EditText) dialog.findViewById(IdRes.pin_input)).setText(pin);
        dialog.getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs what the button posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** Answers the eKYC the session started (passed or cancelled) and gives what it started. */
    static Intent ekyc(Activity a, boolean passed) {
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(EverificationActivity.class.getName(), started.getComponent().getClassName());
        // A passed eKYC returns JSON data with ekycSuccess true; a cancelled one returns data 419.
        shadowOf(a).receiveResult(started, passed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtra("data", passed ? "{\"ekycSuccess\":true}" : "419"));
        return started;
    }

    /** The result's fourth field: a CMS over the hash that verifies with the certificate. */
    static void assertSignedHash(Activity a, byte[] hash, X509Certificate cert) throws Exception {
        JSONObject r = ok(a);
        assertEquals("8", r.getString("action"));
        // The data field is split on dots and its fourth part decoded as URL-safe Base64 CMS. Its
        // signed content must equal the hash, and its first signer must verify with cert.
        CMSSignedData signed = new CMSSignedData(Base64.decode(r.getString("data").split("\\.")[3], Base64.URL_SAFE));
        assertArrayEquals(hash, (byte[]) signed.getSignedContent().getContent());
        assertTrue(signed.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    }

    static JSONObject ok(Activity a) throws Exception {
        // Requires RESULT_OK; refusals are read with resultData instead, because their data is a
        // bare code.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return new JSONObject(resultData(a));
    }

    @Test
    public void registerStoresNameAndIcAndReturnsSessionDigest() throws Exception {
        // The spaces around the name are trimmed. The data is the expected hash for CALLER, then
        // the name and the caller in b64, joined by dots.
        JSONObject r = ok(request("REG", CALLER, "appcert", appcert, "name", " " + NAME + " ", "ic", IC));
        assertEquals("0", r.getString("action"));
        assertEquals(ClientKeyUtils.getExpectedHash(context, CALLER) + "." + b64(NAME) + "." + b64(CALLER), r.getString("data"));
        // The expected hash is the digest of the app key stored for CALLER.
        assertEquals(ClientKeyUtils.digestKey(ClientKeyUtils.getAppKey(context, CALLER)), ClientKeyUtils.getExpectedHash(context, CALLER));
        assertEquals(b64(IC), pref.getString("ic", ""));
    }

    @Test
    public void refusalsEndWithTheirCodes() throws Exception {
        // A caller that does not match appcert gives 403, hash signing with no certificate stored
        // gives 425, and an unknown action gives 402.
        assertEquals("403", resultData(request("REG", "com.example.other", "appcert", appcert, "name", NAME, "ic", IC)));
        assertEquals("425", resultData(request("DIGSIGN_HASH", SELF)));
        ready(-1, 365);
        assertEquals("402", resultData(request("OTHER", CALLER, "appcert", appcert)));
        // SDK_INT is changed for one request, so that registration on SDK 32 gives 404. It is set
        // back to 35 in finally so later requests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            assertEquals("404", resultData(request("REG", SELF, "name", NAME, "ic", IC)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        Activity refused = request("STORECERT", CALLER, "appcert", appcert, "name", NAME);
        // Declining the dialog gives 426 with RESULT_CANCELED. Accepting the dialog but failing
        // the eKYC also gives 426.
        answer(false, null);
        assertEquals("426", resultData(refused));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        Activity unverified = request("SUBMITCERT", CALLER, "appcert", appcert);
        answer(true, null);
        ekyc(unverified, false);
        assertEquals("426", resultData(unverified));
    }

    @Test
    public void storeCertWithAndWithoutStoredPassword() throws Exception {
        Activity asked = request("STORECERT", CALLER, "appcert", appcert, "name", NAME);
        // The dialog shows the storecert strings. The eKYC started after it receives the name, and
        // success gives action 2.
        assertEquals(context.getString(StringIds.storecert_title) + "|" + context.getString(StringIds.storecert_message), answer(true, null));
        assertEquals(NAME, ekyc(asked, true).getStringExtra("name"));
        assertEquals("2", ok(asked).getString("action"));

        // With a password stored, INTERNAL_STORECERT from SELF completes without any dialog or
        // eKYC, and returns the name in b64 as the second field.
        pref.edit().putString("password", "sealed").commit();
        JSONObject r = ok(request("INTERNAL_STORECERT", SELF, "name", NAME));
        assertEquals(b64(NAME), r.getString("data").split("\\.")[1]);
    }

    @Test
    public void submitCertWithDomainAndWithPendingRenewal() throws Exception {
        X509Certificate cert = ready(-1, 365);
        Activity a = request("INTERNAL_SUBMITCERT", SELF, "domain", "bank.example");
        // The domain is appended to the domain message with a question mark. The second field is
        // the certificate body in b64, and the name is stored.
        assertEquals(context.getString(StringIds.submitcert_title) + "|" + context.getString(StringIds.submitcert_message_domain) + " bank.example?", answer(true, null));
        assertEquals(b64(body(cert)), ok(a).getString("data").split("\\.")[1]);
        assertEquals(b64(NAME), pref.getString("name", ""));

        // With renewal set to 1, SUBMITCERT shows a title starting with Pengesahan, needs an eKYC,
        // and returns action 4.
        pref.edit().putString("renewal", "1").commit();
        Activity renew = request("SUBMITCERT", CALLER, "appcert", appcert);
        assertTrue(answer(true, null).startsWith("Pengesahan|"));
        ekyc(renew, true);
        assertEquals("4", ok(renew).getString("action"));
    }

    @Test
    public void signsFileAfterEkycAndHashWithPinAndProxySignsAtOnce() throws Exception {
        X509Certificate cert = ready(-1, 365);
        File doc = new File(context.getCacheDir(), "contract.pdf");
        Files.write(doc.toPath(), "contract text".getBytes());
        Activity file = request("DIGSIGN", CALLER, "appcert", appcert, "filepath", doc.getPath(), "filename", "contract.pdf", "mimetype", "application/pdf", "uri", Uri.fromFile(doc).toString());
        // DIGSIGN asks for the PIN in a dialog that names the file. The activity stays open until
        // the eKYC, which receives the holder's name and IC.
        assertTrue(answer(true, PIN).contains("contract.pdf"));
        assertFalse(file.isFinishing());
        Intent holder = ekyc(file, true);
        assertEquals(NAME + "|" + IC, holder.getStringExtra("name") + "|" + holder.getStringExtra("ic"));
        assertEquals("6", ok(file).getString("action"));
        // The signature is written next to the file with .p7s added, and it verifies over the
        // file's bytes with the user's certificate.
        CMSSignedData p7s = new CMSSignedData(new CMSProcessableByteArray("contract text".getBytes()), Files.readAllBytes(new File(doc.getPath() + ".p7s").toPath()));
        assertTrue(p7s.getSignerInfos().getSigners().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest("invoice".getBytes());
        // DIGSIGN_HASH from SELF needs only the PIN, with no eKYC; a wrong PIN gives 426.
        Activity signHash = request("DIGSIGN_HASH", SELF, "hash", Base64.encodeToString(hash, Base64.NO_WRAP));
        answer(true, PIN);
        assertSignedHash(signHash, hash, cert);

        Activity wrongPin = request("DIGSIGN_HASH", SELF, "hash", Base64.encodeToString(hash, Base64.NO_WRAP));
        answer(true, "000000");
        assertEquals("426", resultData(wrongPin));

        // PROXYSIGN_HASH signs at once, with no dialog, using the proxy certificate that
        // generateProxyCertificate made from the PIN and the device secret. The signature verifies
        // against that certificate.
        String proxy = SignetClient.generateProxyCertificate(context, "nonce", pem(cert), PIN, MessageUtils.getDeviceSecret(context));
        assertSignedHash(request("PROXYSIGN_HASH", CALLER, "appcert", appcert, "hash", Base64.encodeToString(hash, Base64.NO_WRAP)), hash, certificate(CertUtils.normalizeCert(proxy)));
    }

    @Test
    public void everificationNeedsValidCertificateThenPassesVerifierResult() throws Exception {
        // A certificate that expired half a day ago makes EVERIFICATION give 425.
        ready(-400, -0.5);
        assertEquals("425", resultData(request("EVERIFICATION", CALLER, "appcert", appcert, "ic", IC)));

        ready(-1, 365);
        // A SUBMITCERT from SELF is answered first. The EVERIFICATION after it confirms and then
        // starts EverificationActivity with the stored name and IC.
        request("SUBMITCERT", SELF);
        answer(true, null);
        Activity a = request("EVERIFICATION", CALLER, "appcert", appcert, "ic", IC);
        answer(true, null);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(EverificationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NAME, started.getStringExtra("name"));
        assertEquals(IC, started.getStringExtra("ic"));
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("data", "{\"ekycSuccess\":true}"));
        // The verifier's data is passed back unchanged. Cancelling the verifier gives 419 and
        // finishes the activity.
        assertEquals("{\"ekycSuccess\":true}", resultData(a));

        Activity back = request("EVERIFICATION", CALLER, "appcert", appcert, "ic", IC);
        answer(true, null);
        shadowOf(back).receiveResult(shadowOf(back).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("419", resultData(back));
        assertTrue(back.isFinishing());
    }
}
