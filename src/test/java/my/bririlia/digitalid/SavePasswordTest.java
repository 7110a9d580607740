/*
 * Tests SavePasswordActivity, which saves the user's PIN encrypted behind a fingerprint and
 * removes it again. The fingerprint sensor and keystore are replaced by SensorShadows and
 * StandInKeyStore. setUp places a Digital ID on the device: a certificate for a fresh RSA key in
 * SignetClient_Pref, and the private key in user.key as an AES-256-CBC encrypted PKCS#8 PEM sealed
 * with PIN. The tests type the PIN and touch the sensor with FingerprintSensor.touch. They read
 * the outcome from the dialog, the button label, and the enc_pass and enc_iv entries of
 * secure_prefs.
 */
package my.bririlia.digitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import device.FingerprintSensor;
import device.SensorShadows;
import device.StandInKeyStore;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import my.bririlia.signetclient.IdRes;
import my.bririlia.signetclient.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.openssl.jcajce.JcaPKCS8Generator;
import org.spongycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/** SavePasswordActivity: the PIN saved behind a strong biometric, disabled again, wrong PIN, lock-out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SensorShadows.Prompt.class, SensorShadows.Manager.class})
public class SavePasswordTest {

    // Seals user.key in setUp. It is nine characters long, whereas the seven-character 1234567 is
    // rejected as too short.
    private static final String PIN = "rahsia123";
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences secure;

    /** A Digital ID on the device: its certificate in the preferences, the user's key sealed with PIN. */
    @Before
    public void setUp() throws Exception {
        StandInKeyStore.install();
        // The provider is added only if absent, because the PEM encryptor below asks for it by the
        // name SC.
        if (Security.getProvider("SC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // Clears enrolled fingers and enrolls a single one, so only "right thumb" matches and any
        // other touch fails.
        FingerprintSensor.reset();
        FingerprintSensor.enroll("right thumb");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair key = generator.generateKeyPair();
        // The certificate is signed with its own key and is valid from one day (86400000 ms)
        // before now until one day after.
        byte[] cert = new JcaX509v3CertificateBuilder(new X500Name("CN=SITI BINTI ALI"), BigInteger.ONE,
                new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 86_400_000L),
                new X500Name("CN=SITI BINTI ALI,SERIALNUMBER=900101011234"), key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
        // The name and IC are stored as URL-safe Base64 without wrapping or padding, while the
        // certificate uses standard Base64 without wrapping.
        int b64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        context.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE).edit()
                .putString("name", Base64.encodeToString("SITI BINTI ALI".getBytes(), b64))
                .putString("ic", Base64.encodeToString("900101011234".getBytes(), b64))
                .putString("clientCert", Base64.encodeToString(cert, Base64.NO_WRAP))
                .putString("uuid", "device-1").apply();
        StringWriter sealed = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(sealed)) {
            writer.writeObject(new JcaPKCS8Generator(key.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC)
                    .setProvider("SC").setPasssword(PIN.toCharArray()).build()).generate());
        }
        // The key goes in filesDir/package.token/user.key, the same place RevocationTest checks.
        File store = new File(context.getFilesDir(), context.getPackageName() + ".token");
        store.mkdirs();
        Files.write(new File(store, "user.key").toPath(), sealed.toString().getBytes());
        secure = context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);
    }

    private SavePasswordActivity start() {
        return Robolectric.buildActivity(SavePasswordActivity.class).setup().get();
    }

    private static TextView text(SavePasswordActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Types the PIN, presses the button and puts the finger on the sensor; gives the dialog's message. */
    private static String submitWithFinger(SavePasswordActivity activity, String finger) throws InterruptedException {
        // Taken first so that awaitDialog waits for the dialog opened by this submit.
        Dialog before = ShadowDialog.getLatestDialog();
        text(activity, IdRes.password_input).setText(PIN);
        text(activity, IdRes.action_button).performClick();
        // Idling lets the biometric prompt come up before the sensor is touched.
        shadowOf(Looper.getMainLooper()).idle();
        // A finger that is not enrolled fails once without opening a dialog, shown by the latest
        // dialog being unchanged. Only then does the given finger touch.
        FingerprintSensor.touch("left index");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ShadowDialog.getLatestDialog());
        FingerprintSensor.touch(finger);
        return Screens.awaitDialog(before, IdRes.message_text);
    }

    @Test
    public void pinIsSavedBehindTheFingerprintAndDisabledAgain() throws Exception {
        SavePasswordActivity activity = start();
        TextView button = text(activity, IdRes.action_button);
        assertEquals("Aktifkan Biometrik", button.getText().toString());
        // Seven characters keep the button disabled and show the too-short hint.
        text(activity, IdRes.password_input).setText("1234567");
        assertFalse(button.isEnabled());
        assertEquals(activity.getString(R.string.password_too_short), text(activity, IdRes.password_hint).getText().toString());

        assertEquals("Tetapan biometrik berjaya diaktifkan", submitWithFinger(activity, "right thumb"));
        String stored = secure.getString("enc_pass", "");
        assertFalse(stored.isEmpty());
        // The stored value is Base64 of something other than the PIN itself, and the IV decodes to
        // 16 bytes.
        assertNotEquals(PIN, new String(Base64.decode(stored, Base64.DEFAULT)));
        assertEquals(16, Base64.decode(secure.getString("enc_iv", ""), Base64.DEFAULT).length);
        assertEquals("Nyahaktifkan Biometrik", button.getText().toString());
        // Closing the success dialog finishes the activity. A new instance then finds enc_pass and
        // offers to disable instead.
        ShadowDialog.getLatestDialog().findViewById(IdRes.close_button).performClick();
        assertTrue(activity.isFinishing());

        activity = start();
        assertEquals("Nyahaktifkan Biometrik", text(activity, IdRes.action_button).getText().toString());
        // Disabling also goes through the fingerprint, and it removes both entries.
        assertEquals("Tetapan biometrik berjaya dinyahaktifkan", submitWithFinger(activity, "right thumb"));
        assertNull(secure.getString("enc_pass", null));
        assertNull(secure.getString("enc_iv", null));
        assertEquals("Aktifkan Biometrik", text(activity, IdRes.action_button).getText().toString());
    }

    @Test
    public void wrongPinIsMarkedAndLockOutShowsItsDialog() throws Exception {
        SavePasswordActivity activity = start();
        // A wrong PIN is marked as an error on the password field after one click, with no finger
        // touched.
        text(activity, IdRes.password_input).setText("salah1234");
        text(activity, IdRes.action_button).performClick();
        assertEquals("Kata laluan salah", ((TextInputLayout) activity.findViewById(IdRes.password_layout)).getError().toString());

        text(activity, IdRes.password_input).setText(PIN);
        text(activity, IdRes.action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Five failed touches in a row bring the lock-out: the status text says so, the button
        // disables and no PIN is stored.
        for (int i = 0; i < 5; i++) {
            FingerprintSensor.touch("left index");
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text(activity, IdRes.status_text).getText().toString().contains("Terlalu banyak percubaan biometrik gagal"));
        assertFalse(text(activity, IdRes.action_button).isEnabled());
        assertTrue(secure.getString("enc_pass", "").isEmpty());

        // After lock-out, a new activity opens a new dialog as soon as submit is pressed. The
        // first child beside its ok_button holds lockout_message.
        activity = start();
        Dialog before = ShadowDialog.getLatestDialog();
        text(activity, IdRes.password_input).setText(PIN);
        text(activity, IdRes.action_button).performClick();
        Dialog lockout = ShadowDialog.getLatestDialog();
        assertNotEquals(before, lockout);
        assertEquals(activity.getString(R.string.lockout_message), ((TextView) ((android.view.ViewGroup) lockout.findViewById(IdRes.ok_button).getParent()).getChildAt(0)).getText().toString());
    }
}
