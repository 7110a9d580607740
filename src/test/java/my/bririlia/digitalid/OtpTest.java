/*
 * Drives the OTP page of EKYCNativeActivity under Robolectric against the server started by
 * StandInServer.start(), reading the code sent to each address from DigitalIdEndpoints.sentCode.
 * Each test first submits an email through sendOtp, fills the six boxes with type, and reads error
 * dialogs through Screens.errorAfter. DigitalIdEndpoints.otpLifetimeMillis is static state shared
 * by all tests: one test sets it to zero to expire codes, and tearDown puts it back.
 */
package my.bririlia.digitalid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import my.bririlia.signetclient.IdRes;
import my.bririlia.signetclient.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.DigitalIdEndpoints;
import server.StandInServer;

/** OtpFragment inside EKYCNativeActivity: the six-digit OTP, its error codes, resend and countdown. */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    /**
     * Built fresh in setUp for each test, after the server has started, so the email submit gets
     * an answer.
     */
    private EKYCNativeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built so that the OTP countdown uses a real CountDownTimer,
        // which the looper idling below then advances.
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        StandInServer.start();
        activity = Robolectric.buildActivity(EKYCNativeActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Puts back the 300000 ms (five-minute) lifetime that serverCodesShowTheirMessages sets to
        // zero; the field is static and would otherwise carry into later tests.
        DigitalIdEndpoints.otpLifetimeMillis = 300_000;
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Precondition: the activity is on its email page. Returns only once the OTP page is visible,
     * and fails through Screens.await if the server never answers.
     */
    private void sendOtp(String email) throws InterruptedException {
        view(IdRes.email_input).setText(email);
        view(IdRes.email_submit).performClick();
        Screens.await(() -> activity.findViewById(IdRes.page_otp).getVisibility() == View.VISIBLE);
    }

    /**
     * Needs at least six characters, one per box: for "123456", i = 2 puts "3" in otpBox3. A
     * shorter string throws.
     */
    private void type(String code) {
        int[] boxes = {IdRes.otpBox1, IdRes.otpBox2, IdRes.otpBox3, IdRes.otpBox4, IdRes.otpBox5, IdRes.otpBox6};
        for (int i = 0; i < 6; i++) {
            view(boxes[i]).setText(code.substring(i, i + 1));
        }
    }

    /**
     * Types the code, presses submit and returns the error dialog's text. errorAfter also
     * dismisses that dialog, so the next submit can open a new one.
     */
    private String submitError(String code) throws InterruptedException {
        type(code);
        return Screens.errorAfter(() -> view(IdRes.submitButton).performClick());
    }

    @Test
    public void rightCodeGoesToPageTwo() throws Exception {
        sendOtp("siti@example.com");
        assertEquals("siti@example.com", view(IdRes.emailText).getText().toString());
        // The countdown starts at five minutes; 04:59 is also accepted because a second may tick
        // between the page showing and this check.
        assertTrue(view(IdRes.timerText).getText().toString().matches("OTP tamat tempoh dalam 0(5:00|4:59)"));

        String code = DigitalIdEndpoints.sentCode("siti@example.com");
        // Submit must stay disabled while any box is empty or holds a space: first the fifth
        // position gets a space, then the last box is cleared.
        view(IdRes.otpBox1).setText(code.substring(0, 1));
        type(code.substring(0, 5) + " ");
        view(IdRes.otpBox6).setText("");
        assertFalse(view(IdRes.submitButton).isEnabled());
        type(code);
        assertTrue(view(IdRes.submitButton).isEnabled());

        view(IdRes.submitButton).performClick();
        // Verification is answered by the server on another thread, so the test waits for the done
        // page rather than checking straight after the click.
        Screens.await(() -> activity.findViewById(IdRes.page_done).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(IdRes.page_otp).getVisibility());
    }

    @Test
    public void serverCodesShowTheirMessages() throws Exception {
        // An address that is not an email is refused before any OTP page opens, with the message
        // for code 109.
        assertEquals(activity.getString(R.string.otpErrorCode109), Screens.errorAfter(() -> {
            view(IdRes.email_input).setText("not-an-email");
            view(IdRes.email_submit).performClick();
        }));

        // With a zero lifetime the code is expired as soon as it is sent. The right code then
        // gives 102, and sending it again gives 108.
        DigitalIdEndpoints.otpLifetimeMillis = 0;
        sendOtp("ali@example.com");
        String code = DigitalIdEndpoints.sentCode("ali@example.com");
        assertEquals(activity.getString(R.string.otpErrorCode102), submitError(code));
        assertEquals(activity.getString(R.string.otpErrorCode108), submitError(code));

        DigitalIdEndpoints.otpLifetimeMillis = 300_000;
        // Resend first asks for confirmation. Only the positive button sends a new code, which the
        // wait below detects because the sent code changes.
        view(IdRes.resendButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.await(() -> !code.equals(DigitalIdEndpoints.sentCode("ali@example.com")));
        // Picks a code that cannot match the sent one: 000000, or 111111 when 000000 is the sent
        // code.
        String wrong = DigitalIdEndpoints.sentCode("ali@example.com").equals("000000") ? "111111" : "000000";
        // A code containing a letter gets 106. Two wrong codes each get 101, the third wrong code
        // in a row gets 103, and submit is still enabled afterwards.
        assertEquals(activity.getString(R.string.otpErrorCode106), submitError("12345a"));
        assertEquals(activity.getString(R.string.otpErrorCode101), submitError(wrong));
        assertEquals(activity.getString(R.string.otpErrorCode101), submitError(wrong));
        assertEquals(activity.getString(R.string.otpErrorCode103), submitError(wrong));
        assertTrue(view(IdRes.submitButton).isEnabled());
    }

    @Test
    public void countdownEndEnablesResendWhichRestartsIt() throws Exception {
        sendOtp("ahmad@example.com");
        TextView resend = view(IdRes.resendButton);
        assertFalse(resend.isEnabled());

        // 125 seconds into the 300-second countdown leaves 175 seconds, shown as 02:55, or as
        // 02:54 if a tick lands early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertTrue(view(IdRes.timerText).getText().toString().matches("OTP tamat tempoh dalam 02:5[45]"));
        type("123456");
        // Another 176 seconds makes 301 in total, past the end of the countdown. Resend is then
        // enabled, an error shows, and the typed boxes are cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(176));
        assertTrue(resend.isEnabled());
        assertEquals(View.VISIBLE, view(IdRes.errorText).getVisibility());
        assertEquals("", view(IdRes.otpBox1).getText().toString());
        assertFalse(view(IdRes.submitButton).isEnabled());

        String first = DigitalIdEndpoints.sentCode("ahmad@example.com");
        // The boxes are filled again so the check below can show that confirming resend clears
        // them.
        type("123456");
        resend.performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Adakah anda ingin hantar semula OTP?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the resend handling posted to the main looper; after it the last box must
        // already be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", view(IdRes.otpBox6).getText().toString());
        Screens.await(() -> !first.equals(DigitalIdEndpoints.sentCode("ahmad@example.com")));
        // The expiry error hides once the new code arrives. The timer then restarts at five
        // minutes and resend is disabled again.
        Screens.await(() -> view(IdRes.errorText).getVisibility() == View.GONE);
        assertTrue(view(IdRes.timerText).getText().toString().matches("OTP tamat tempoh dalam 0(5:00|4:59)"));
        assertFalse(resend.isEnabled());
    }
}
