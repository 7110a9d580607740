/*
 * Drives the six-box one-time-code step of an identity flow. The email comes from a FormViewModel
 * shared with the host activity, and the countdown and expiry come from a shared
 * OtpTimerViewModel. Per-box watchers move focus forward and back between the boxes, and the
 * submit button is enabled only when every box holds a character. Submit joins the digits and
 * verifies them through OtpApi, while resend asks for confirmation, requests a new code and
 * restarts the timer. Network callbacks arrive off the main thread and are posted through
 * mainHandler before touching views or the activity.
 */
package app.ekyc;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;

import my.bririlia.digitalid.EKYCNativeActivity;
import my.bririlia.signetclient.IdRes;
import my.bririlia.signetclient.LayoutIds;
import my.bririlia.signetclient.StringIds;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OtpFragment extends Fragment {

    private TextInputEditText otpBox1, otpBox2, otpBox3, otpBox4, otpBox5, otpBox6;
    private TextView backLink, resendButton, errorText, timerText, emailText;

    private ProgressBar progressBar;

    private Boolean loading = false;

    private FormViewModel otpViewModel;

    private OtpTimerViewModel timerViewModel;
    private Button submitButton;
    /**
     * Cached by showEmail from the form view model; reused when requesting a new code and re-shown
     * in onResume.
     */
    private String email;

    /**
     * Main-looper handler used to move OkHttp callback work back onto the UI thread, where views
     * may be touched.
     */
    private Handler mainHandler;

    /**
     * Refreshed from the activity on every resume and used by the verify call; the resend path
     * reads the activity's session id directly instead.
     */
    private String sessionId;

    /**
     * Last code assembled by buildOtpValue.
     */
    private String otpValue;

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the restored view to lay itself out again when the fragment becomes visible.
        View view = getView();
        if (view != null) {
            view.requestLayout(); // force re-layout
        }
        // getActivity is null once detached, so the session refresh and the field resets are
        // skipped in that case. The cast assumes the host is EKYCNativeActivity.
        EKYCNativeActivity activity = (EKYCNativeActivity)getActivity();
        if(activity != null){
            sessionId = activity.getSessionId();
            emailText.setText(email);
            // errorText is shown when the timer finishes and hidden again on resume and after a
            // successful resend.
            errorText.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragmentOtp, container, false);

        // Scoped to the activity rather than the fragment, so the countdown and form state outlive
        // this view and are shared with the activity's other pages.
        timerViewModel = new ViewModelProvider(requireActivity()).get(OtpTimerViewModel.class);

        otpViewModel = new ViewModelProvider(requireActivity()).get(FormViewModel.class);
        // Tied to the view lifecycle owner, so these observers detach when the view is destroyed
        // and are re-attached on the next onCreateView.
        otpViewModel.getInput().observe(getViewLifecycleOwner(), email -> {
            showEmail(email);
        });


        // Each tick of remaining time redraws the timer text and keeps resend disabled; the
        // finished flag re-enables it.
        timerViewModel.getRemainingMillis().observe(getViewLifecycleOwner(), millis -> {
            showCountdown(millis);
        });

        timerViewModel.getFinished().observe(getViewLifecycleOwner(), finished -> {
            onResendEnabled(finished);
        });




        mainHandler = new Handler(Looper.getMainLooper());

        emailText = view.findViewById(IdRes.emailText);
        submitButton = view.findViewById(IdRes.submitButton);
        progressBar = view.findViewById(IdRes.progressBar);
        backLink = view.findViewById(IdRes.backLink);
        resendButton = view.findViewById(IdRes.resendButton);
        timerText = view.findViewById(IdRes.timerText);
        errorText = view.findViewById(IdRes.errorText);

        otpBox1 = view.findViewById(IdRes.otpBox1);
        otpBox2 = view.findViewById(IdRes.otpBox2);
        otpBox3 = view.findViewById(IdRes.otpBox3);
        otpBox4 = view.findViewById(IdRes.otpBox4);
        otpBox5 = view.findViewById(IdRes.otpBox5);
        otpBox6 = view.findViewById(IdRes.otpBox6);

        // Selecting all on focus means the next keystroke replaces the digit already in the box
        // instead of adding to it.
        attachSelectAllOnFocus(otpBox1);
        attachSelectAllOnFocus(otpBox2);
        attachSelectAllOnFocus(otpBox3);
        attachSelectAllOnFocus(otpBox4);
        attachSelectAllOnFocus(otpBox5);
        attachSelectAllOnFocus(otpBox6);

        // Each watcher gets its own box, the next box and the previous box. The first box has no
        // previous and the last has no next, so focus movement stops at both ends.
        otpBox1.addTextChangedListener(new OtpDigitWatcher(otpBox1, otpBox2,null));
        otpBox2.addTextChangedListener(new OtpDigitWatcher(otpBox2, otpBox3,otpBox1));
        otpBox3.addTextChangedListener(new OtpDigitWatcher(otpBox3, otpBox4,otpBox2));
        otpBox4.addTextChangedListener(new OtpDigitWatcher(otpBox4, otpBox5,otpBox3));
        otpBox5.addTextChangedListener(new OtpDigitWatcher(otpBox5, otpBox6,otpBox4));
        otpBox6.addTextChangedListener(new OtpDigitWatcher(otpBox6, null,otpBox5));

        // Captured once and used by the listeners below; it is not null-checked here.
        EKYCNativeActivity activity = (EKYCNativeActivity)getActivity();

        backLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back wipes both the boxes and the shared form input before returning to
                // page 0.
                clearOtpFields();
                otpViewModel.clear();
                activity.goToPage(0);
            }
        });


        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend is confirmed first. OK clears the boxes and requests a new code, and
                // cancel only dismisses the dialog.
                new AlertDialog.Builder(v.getContext())
                        .setTitle("OTP")
                        .setMessage("Adakah anda ingin hantar semula OTP?")
                        .setPositiveButton("OK", (dialog, which) -> {
                            clearOtpFields();
                            sendOtpRequest(v.getContext());
                        })
                        .setNegativeButton("Batal", (dialog, which) -> dialog.dismiss())
                        .setCancelable(true)
                        .show();

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading state is turned on before the request, and every callback path below
                // turns it off again.
                activity.setLoadingState(submitButton,progressBar,true );
                OtpApi.verifyOtp(sessionId, buildOtpValue(), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // OkHttp calls onFailure on a background thread, so the logging, dialog
                        // and loading reset are posted to the main thread.
                        mainHandler.post(() -> {
                            activity.logError("Ralat Langkah 2: " + e.getMessage(), null);
                            activity.showErrorDialog("Ralat ketika memeriksa OTP. Sila cuba lagi.");
                            activity.setLoadingState(submitButton, progressBar, false);
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read before posting, so the main-thread block only receives
                        // the string. A failed read is reported as a failed request.
                        String json;
                        try {
                            json = response.body().string();
                        } catch (IOException e) {
                            // Calling onFailure directly still reaches the UI safely, because
                            // onFailure posts its own work to the main thread.
                            onFailure(call, e);
                            return;
                        }
                        mainHandler.post(() -> {
                            try {
                                JSONObject obj = new JSONObject(json);
                                obj.optString("message");
                                obj.optString("status");
                                String code = obj.optString("code");

                                // Success is decided by the HTTP status, not by the body's status
                                // field; the body's code only selects the message. For example, a
                                // non-2xx reply with code "103" shows otpErrorCode103. A missing
                                // code (optString gives "") or an unknown one such as "999" keeps
                                // the generic verifyOtpFailed text and logs the raw JSON.
                                if (!response.isSuccessful()) {
                                    String message = getString(StringIds.verifyOtpFailed);
                                    switch (code) {
                                        case "101":
                                            message = getString(StringIds.otpErrorCode101);
                                            break;
                                        case "102":
                                            message = getString(StringIds.otpErrorCode102);
                                            break;
                                        case "103":
                                            message = getString(StringIds.otpErrorCode103);
                                            break;
                                        case "106":
                                            message = getString(StringIds.otpErrorCode106);
                                            break;
                                        case "108":
                                            message = getString(StringIds.otpErrorCode108);
                                            break;
                                        default:
                                            activity.logError("Ralat Langkah 2: " + json, null);
                                    }
                                    activity.showErrorDialog(message);
                                } else {
                                    // A successful verification moves on to page 2.
                                    activity.goToPage(2);
                                }
                                activity.setLoadingState(submitButton, progressBar, false);

                            } catch (JSONException e) {
                                // An unparsable body shows the parser's message and still clears
                                // the loading state.
                                activity.showErrorDialog(e.getMessage());
                                activity.setLoadingState(submitButton, progressBar, false);
                            }
                        });


                    }
                });
            }
        });

        return view;
    }



    private void showEmail(String email){
        this.email = email;
        emailText.setText(email);
    }

    /**
     * Converts milliseconds to mm:ss. For example, 125000 ms gives 125 s, which is 2 minutes and 5
     * seconds, shown as "02:05". Every tick also disables resend, so it stays off until the timer
     * reports finished.
     */
    private void showCountdown(Long millis) {
        int minutes = (int) (millis / 1000) / 60;
        int seconds = (int) (millis / 1000) % 60;
        String time = String.format("%02d:%02d", minutes, seconds);
        timerText.setText("OTP tamat tempoh dalam " + time);
        resendButton.setText("Hantar semula OTP (" + time + ")");
        resendButton.setEnabled(false);
    }

    /**
     * Only a true value acts. On expiry it empties the boxes, shows the error text and allows
     * resend; false is ignored.
     */
    private void onResendEnabled(boolean enabled) {
        if (enabled) {
            clearOtpFields();
            errorText.setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
        }
    }

    /**
     * Each setText fires that box's watcher, which already calls updateSubmitState. The final call
     * makes the disabled state explicit once all six are empty.
     */
    private void clearOtpFields() {
        otpBox1.setText(null);
        otpBox2.setText(null);
        otpBox3.setText(null);
        otpBox4.setText(null);
        otpBox5.setText(null);
        otpBox6.setText(null);
        updateSubmitState();
    }

    /**
     * A box holding only whitespace counts as empty after trim, so submit stays disabled until all
     * six boxes have real content.
     */
    private void updateSubmitState() {
        String o1 = otpBox1.getText().toString().trim();
        String o2 = otpBox2.getText().toString().trim();
        String o3 = otpBox3.getText().toString().trim();
        String o4 = otpBox4.getText().toString().trim();
        String o5 = otpBox5.getText().toString().trim();
        String o6 = otpBox6.getText().toString().trim();


        submitButton.setEnabled(
                !o1.isEmpty() && !o2.isEmpty() && !o3.isEmpty()
                        && !o4.isEmpty() && !o5.isEmpty() && !o6.isEmpty()
        );
    }

    /**
     * Handles both typing and backspace for one box. The constructor registers itself as the box's
     * key listener, while the caller adds it separately as the text watcher.
     */
    private class OtpDigitWatcher implements TextWatcher, View.OnKeyListener {
        private final TextInputEditText box;
        private final TextInputEditText nextBox;
        private final TextInputEditText previousBox;

        public OtpDigitWatcher(TextInputEditText box, TextInputEditText nextBox, TextInputEditText previousBox) {
            this.box = box;
            this.nextBox = nextBox;
            this.previousBox = previousBox;
            box.setOnKeyListener(this);
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only a box holding exactly one character advances focus. Clearing a box (length 0)
            // leaves focus where it is.
            if (s.length() == 1 && nextBox != null) {
                nextBox.requestFocus();
            }
            updateSubmitState();
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Backspace on an already-empty box clears the previous box, moves focus there and
            // consumes the event. On a non-empty box it returns false, so the default delete
            // removes that box's own digit.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (box.getText().toString().isEmpty() && previousBox != null) {
                    previousBox.setText("");
                    previousBox.requestFocus();
                    return true;
                }
            }
            return false;
        }
    }

    private String buildOtpValue() {
        // Concatenates the trimmed box contents in order; boxes holding "1" to "6" give "123456".
        otpValue = otpBox1.getText().toString().trim() +
                otpBox2.getText().toString().trim() +
                otpBox3.getText().toString().trim() +
                otpBox4.getText().toString().trim() +
                otpBox5.getText().toString().trim() +
                otpBox6.getText().toString().trim();
        // Also stores the code in the shared form view model as its secondary input.
        otpViewModel.setSecondaryInput(otpValue);
        return otpValue;
    }

    private void sendOtpRequest(Context context) {
        EKYCNativeActivity activity = (EKYCNativeActivity)getActivity();
        // Uses the activity's current session id and the email cached by showEmail.
        OtpApi.requestOtp(activity.getSessionId(), email, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> {
                    activity.logError("Ralat Langkah 2 OTP: " + e.getMessage(), null);
                    activity.showErrorDialog("Ralat ketika menghantar OTP. Sila cuba lagi.");
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                mainHandler.post(() -> {
                    try {
                        JSONObject obj = new JSONObject(json);
                        obj.optString("message");
                        obj.optString("status");
                        String code = obj.optString("code");

                        // Same pattern as verification. Codes "108", "109" and "110" get specific
                        // messages, and any other code keeps resendOtpFailed and logs the raw
                        // JSON.
                        if (!response.isSuccessful()) {
                            String message = getString(StringIds.resendOtpFailed);
                            switch (code) {
                                case "108":
                                    message = getString(StringIds.otpErrorCode108);
                                    break;
                                case "109":
                                    message = getString(StringIds.otpErrorCode109);
                                    break;
                                case "110":
                                    message = getString(StringIds.otpErrorCode110);
                                    break;
                                default:
                                    activity.logError("Ralat Langkah 2 OTP: " + json, null);
                            }
                        activity.showErrorDialog(message);

                        } else {
                            errorText.setVisibility(View.GONE);
                            // 300_000 ms is five minutes. Restarting the countdown makes its ticks
                            // disable resend again through showCountdown.
                            timerViewModel.startCountdown(300_000);
                        }

                    } catch (JSONException e) {
                        activity.showErrorDialog(e.getMessage());
                    }
                });

            }
        });
    }

    /**
     * Applied to all six boxes so that focusing one, whether by tap or by the watchers'
     * requestFocus, selects its existing digit.
     */
    private void attachSelectAllOnFocus(TextInputEditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((TextInputEditText) v).selectAll();
                }
            }
        });
    }



}
