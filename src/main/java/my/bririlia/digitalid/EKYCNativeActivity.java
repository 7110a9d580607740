/*
 * Shows one of three pages at a time: e-mail entry, an OTP fragment and a done page. Submitting
 * the e-mail asks the server for an OTP under a random session ID made in onCreate. On success,
 * the e-mail goes to the shared form model, the countdown starts and page 1 shows. Server codes
 * 109 and 110 get their own messages, and other failures are logged before a generic message is
 * shown.
 */
package my.bririlia.digitalid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.util.UUID;

import app.ekyc.BaseActivity;
import app.ekyc.CrashReporter;
import app.ekyc.FormViewModel;
import app.ekyc.OtpApi;
import app.ekyc.OtpFragment;
import app.ekyc.OtpTimerViewModel;

import my.bririlia.signetclient.IdRes;
import my.bririlia.signetclient.LayoutIds;
import my.bririlia.signetclient.StringIds;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies the user's e-mail in three pages: 0 takes the e-mail and asks for the first OTP, 1 is the
 * OtpFragment, 2 shows that the OTP was verified.
 */
public class EKYCNativeActivity extends BaseActivity {

    /**
     * Made anew in each onCreate, so a recreated activity gets a different ID while its view
     * models keep their state.
     */
    private String sessionId;
    private CrashReporter errorReporter;
    /**
     * The index order matches goToPage: 0 is the e-mail page, 1 the OTP page, 2 the done page.
     */
    private View[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_ekyc_native);

        sessionId = UUID.randomUUID().toString();
        errorReporter = new CrashReporter(this);
        pages = new View[]{findViewById(IdRes.page_email), findViewById(IdRes.page_otp), findViewById(IdRes.page_done)};

        FormViewModel form = new ViewModelProvider(this).get(FormViewModel.class);
        OtpTimerViewModel timer = new ViewModelProvider(this).get(OtpTimerViewModel.class);

        // The fragment is added only on a fresh start because the fragment manager restores the
        // existing one after recreation; adding it again would make a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(IdRes.page_otp, new OtpFragment()).commit();
        }

        TextInputEditText emailInput = findViewById(IdRes.email_input);
        Button submit = findViewById(IdRes.email_submit);
        ProgressBar progress = findViewById(IdRes.email_progress);

        submit.setOnClickListener(v -> {
            String email = emailInput.getText().toString().trim();
            // Every callback path below calls setLoadingState with false, so the form does not
            // stay in its loading state after a reply or a failure.
            setLoadingState(submit, progress, true);
            OtpApi.requestOtp(sessionId, email, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    runOnUiThread(() -> {
                        logError("Ralat Langkah 1: " + e.getMessage(), null);
                        showErrorDialog("Ralat ketika menghantar OTP. Sila cuba lagi.");
                        setLoadingState(submit, progress, false);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body and status are read here on OkHttp's callback thread, and only the
                    // resulting values are passed to the UI thread.
                    String json = response.body().string();
                    boolean ok = response.isSuccessful();
                    runOnUiThread(() -> {
                        setLoadingState(submit, progress, false);
                        if (ok) {
                            form.setInput(email);
                            // The countdown starts only after the server accepts the request, so a
                            // failed request does not start it.
                            timer.startCountdown(300_000);
                            goToPage(1);
                            return;
                        }
                        // The generic message is the default, and a JSON "code" of 109 or 110
                        // replaces it. Any other code, or a body that does not parse, is logged
                        // with the raw body and keeps the default. For example, {"code":"110"}
                        // shows otpErrorCode110 and logs nothing.
                        String message = getString(StringIds.resendOtpFailed);
                        try {
                            String code = new JSONObject(json).optString("code");
                            if (code.equals("109")) {
                                message = getString(StringIds.otpErrorCode109);
                            } else if (code.equals("110")) {
                                message = getString(StringIds.otpErrorCode110);
                            } else {
                                logError("Ralat Langkah 1: " + json, null);
                            }
                        } catch (JSONException e) {
                            logError("Ralat Langkah 1: " + json, null);
                        }
                        showErrorDialog(message);
                    });
                }
            });
        });
    }

    public String getSessionId() {
        return sessionId;
    }

    public void goToPage(int page) {
        // Shows only the page at that index; an index outside 0 to 2 hides all three.
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
        }
    }

    public void logError(String message, String id) {
        errorReporter.logError(message, id);
    }
}
