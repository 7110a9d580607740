/*
 * Tests RevocationActivity under Robolectric against the server started by StandInServer.start(),
 * seeding holders and their certificate status through DigitalIdEndpoints.addHolder. A successful
 * run goes from the name and IC form through EKYCTipsActivity and then Ekyc, and ends with the
 * server status Revoked and the device's stored ID data removed. The Ekyc result is produced by
 * really running the ekyc110 flow on generated card images and a liveness clip. Results of started
 * activities are fed back by hand with receiveResult, so each step first waits with awaitStarted
 * until the activity has started the next screen. Maintenance is static server state that tearDown
 * resets.
 */
package my.bririlia.digitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obrarel.ekyc110.Ekyc110Tests;
import com.obrarel.ekyc110.ekyc.Ekyc;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatching;
import com.otaliastudios.cameraview.CameraViewDriver;

import java.io.File;

import my.bririlia.signetclient.IdRes;
import my.bririlia.signetclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.DigitalIdEndpoints;
import server.StandInServer;

/** RevocationActivity: name and IC check, tips, eKYC, face check, local reset; its messages; maintenance. */
@RunWith(RobolectricTestRunner.class)
public class RevocationTest {

    /**
     * Not built in setUp, so a test can seed holders or a maintenance window before calling
     * start().
     */
    private RevocationActivity activity;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
    }

    @After
    public void tearDown() {
        // Resets the maintenance schedule to a zero window with no message, so a block set by
        // maintenanceModeBlocksTheScreen does not reach other tests.
        DigitalIdEndpoints.scheduleMaintenance(0, 0, null);
    }

    private void start() {
        activity = Robolectric.buildActivity(RevocationActivity.class).setup().get();
    }

    private void fill(String name, String ic) {
        ((TextView) activity.findViewById(IdRes.name_input)).setText(name);
        ((TextView) activity.findViewById(IdRes.ic_input)).setText(ic);
    }

    /**
     * Fills the form, submits, and returns the error dialog's text. The dialog is closed so the
     * next call can wait for a new one.
     */
    private String submitError(String name, String ic) throws InterruptedException {
        fill(name, ic);
        return Screens.errorAfter(() -> activity.findViewById(IdRes.submit_button).performClick());
    }

    /**
     * The wait uses peek so that the intent is taken off the shadow's queue only once, by
     * getNextStartedActivityForResult. The started class must then match the given type.
     */
    private static ShadowActivity.IntentForResult awaitStarted(Activity from, Class<?> type) throws InterruptedException {
        Screens.await(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void validCertificateIsRevokedAfterTipsEkycAndFaceCheck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Seeds a holder whose certificate is Valid, plus the device data that revocation must
        // wipe. This covers the IC in SignetClient_Pref (URL-safe Base64 without wrapping or
        // padding), a client certificate, the secure_prefs PIN fields and a user.key file.
        DigitalIdEndpoints.addHolder("Siti binti Ali", "900101011234", "Valid");
        SharedPreferences signet = context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        signet.edit().putString("ic", Base64.encodeToString("900101011234".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
                .putString("clientCert", "MIIB").apply();
        SharedPreferences secure = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
        secure.edit().putString("enc_pass", "x").putString("enc_iv", "y").putLong("lockout_time", 5).apply();
        start();
        // The key file lives at filesDir/package.token/user.key. createNewFile must return true,
        // so the file did not exist before this point.
        File userKey = new File(new File(context.getFilesDir(), context.getPackageName() + ".token"), "user.key");
        userKey.getParentFile().mkdirs();
        assertTrue(userKey.createNewFile());

        TextView submit = activity.findViewById(IdRes.submit_button);
        assertFalse(submit.isEnabled());
        ((TextView) activity.findViewById(IdRes.name_input)).setText("siti binti ali");
        // Submit is still disabled with only the name filled. The name is typed in lower case, yet
        // the flow later passes the server's check, so the match does not depend on case.
        assertFalse(submit.isEnabled());
        TextView ic = activity.findViewById(IdRes.ic_input);
        // The dashed form is reduced to its digits and the digits-only hint is shown. The button
        // still enables, because twelve digits remain.
        ic.setText("900101-01-1234");
        assertEquals("900101011234", ic.getText().toString());
        assertEquals("Hanya nombor dibenarkan", ((TextInputLayout) activity.findViewById(IdRes.ic_input_layout)).getError().toString());
        assertTrue(submit.isEnabled());

        submit.performClick();
        ShadowActivity.IntentForResult tips = awaitStarted(activity, EKYCTipsActivity.class);
        EKYCTipsActivity tipsScreen = Robolectric.buildActivity(EKYCTipsActivity.class, tips.intent).setup().get();
        tipsScreen.findViewById(IdRes.tips_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tipsScreen).getResultCode());
        // The tips result is delivered by hand; the activity then starts Ekyc.
        shadowOf(activity).receiveResult(tips.intent, Activity.RESULT_OK, null);

        // An eKYC on another person's card is refused, and the certificate stays valid.
        ShadowActivity.IntentForResult ekycStart = awaitStarted(activity, Ekyc.class);
        // Ekyc itself ends with RESULT_OK for this card, so code 608 only comes after the result
        // reaches RevocationActivity.
        Intent other = ekyc(ekycStart, "850202-02-5555");
        assertEquals("Nombor kad pengenalan eKYC tidak sepadan. (Ralat 608)",
                Screens.errorAfter(() -> shadowOf(activity).receiveResult(ekycStart.intent, Activity.RESULT_OK, other)));
        assertEquals("Valid", DigitalIdEndpoints.certStatus("900101011234"));

        // Replaying the tips result starts a second eKYC attempt after the refusal.
        shadowOf(activity).receiveResult(tips.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult ownStart = awaitStarted(activity, Ekyc.class);
        Intent own = ekyc(ownStart, "900101-01-1234");
        // Captured before the result is delivered, so awaitDialog waits for the success dialog and
        // not an older one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).receiveResult(ownStart.intent, Activity.RESULT_OK, own);
        assertEquals("Digital ID telah berjaya dibatalkan", Screens.awaitDialog(before, IdRes.success_message));
        assertEquals("Revoked", DigitalIdEndpoints.certStatus("900101011234"));
        // After revocation, every SignetClient_Pref entry, the stored PIN and the user key file
        // are gone. Closing the dialog then finishes the activity.
        assertTrue(signet.getAll().isEmpty());
        assertNull(secure.getString("enc_pass", null));
        assertFalse(userKey.exists());
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_button).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Runs the ekyc110 eKYC on a card with that number and gives its result. */
    private static Intent ekyc(ShadowActivity.IntentForResult ekycStart, String idNumber) throws Exception {
        // The camera permission is granted before Ekyc is built. The front and back card images
        // both carry the given number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Ekyc110Tests.document("front", idNumber, 172, 108, 128);
        Ekyc110Tests.document("back", idNumber, 172, 108, 128);
        Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, ekycStart.intent).setup().get();
        // Ekyc starts FaceLivenessMatching for a result. The recorded clip is handed to the
        // liveness camera view, and the test waits until liveness finishes before passing its
        // result back to Ekyc.
        ShadowActivity.IntentForResult livenessStart = shadowOf(ekyc).getNextStartedActivityForResult();
        FaceLivenessMatching liveness = Robolectric.buildActivity(FaceLivenessMatching.class, livenessStart.intent).setup().get();
        CameraViewDriver.videoTaken(liveness.findViewById(R.id.cameraView),
                Ekyc110Tests.clip(new File(liveness.getExternalFilesDir(null), "video.mp4"), 12, 128));
        Screens.await(liveness::isFinishing);
        shadowOf(ekyc).receiveResult(livenessStart.intent, shadowOf(liveness).getResultCode(), shadowOf(liveness).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(ekyc).getResultCode());
        return shadowOf(ekyc).getResultIntent();
    }

    @Test
    public void refusalsShowTheirMessages() throws Exception {
        DigitalIdEndpoints.addHolder("Ahmad bin Abu", "850202025555", "Valid");
        DigitalIdEndpoints.addHolder("Lim Mei Ling", "870303036666", "Not exist");
        DigitalIdEndpoints.addHolder("Raju a/l Muthu", "880404047777", "Revoked");
        DigitalIdEndpoints.addHolder("Wong Ah Kow", "890505058888", "Expired");
        start();

        // Each refusal has its own code: an unknown name gives 502 and an unknown IC 503. A name
        // and an IC belonging to different holders give 504, and the certificate states Not exist,
        // Revoked and Expired give 530, 531 and 533.
        assertEquals("Nama tidak dijumpai. (Ralat 502)", submitError("Nobody", "850202025555"));
        assertEquals("Nombor kad pengenalan tidak dijumpai. (Ralat 503)", submitError("Ahmad bin Abu", "111111111111"));
        assertEquals("Pengesahan maklumat diri gagal. (Ralat 504)", submitError("Ahmad bin Abu", "870303036666"));
        assertEquals("Sijil MyDigital ID tidak wujud. (Ralat 530)", submitError("Lim Mei Ling", "870303036666"));
        assertEquals("Sijil MyDigital ID telah pun dibatalkan. (Ralat 531)", submitError("Raju a/l Muthu", "880404047777"));
        assertEquals("Sijil MyDigital ID telah tamat tempoh. (Ralat 533)", submitError("Wong Ah Kow", "890505058888"));
        // No refusal disables submit or starts another activity.
        assertTrue(activity.findViewById(IdRes.submit_button).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void maintenanceModeBlocksTheScreen() throws Exception {
        long now = System.currentTimeMillis();
        // A window that began a minute ago and ends an hour from now is in effect, so the screen
        // opens with the blocking message.
        DigitalIdEndpoints.scheduleMaintenance(now - 60_000, now + 3_600_000, "Sistem diselenggara hingga 2 petang.");
        activity = Robolectric.buildActivity(RevocationActivity.class).setup().get();
        assertEquals("Sistem diselenggara hingga 2 petang.", Screens.awaitDialog(null, IdRes.block_message));
        // The block dialog cannot be cancelled; its button is the only way out, and it finishes
        // the activity.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
