/*
 * Runs the screen that revokes a Digital ID in two server-checked stages, the second one guarded
 * by a face check. The user types a name and an IC number. Submit sends them with a random
 * per-screen session id to `OtpApi.revokeVerifyHash`. When that reply marks the certificate
 * `Valid`, the tips screen opens (request 995), and its OK result starts the eKYC SDK (request
 * 997). A successful eKYC result hands its session id to `revokeVerifyFace`; on success, the
 * locally stored Signet data is cleared if it belongs to the same IC. Network callbacks arrive off
 * the main thread and post their UI work through `uiHandler`. `onboardingSessionId` and `icNumber`
 * link the stages and are saved across recreation. Every dialog here is gated by the inherited
 * `dialogShowing` flag.
 */
package my.bririlia.digitalid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.ekyc.Ekyc;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import ekycsdk.EkycClient;

import my.bririlia.signet.SignetClient;
import my.bririlia.signetclient.IdRes;
import my.bririlia.signetclient.LayoutIds;
import my.bririlia.signetclient.StringIds;

import callback.EkycCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.ekyc.BaseActivity;
import app.ekyc.CrashReporter;
import app.ekyc.JsonResultListener;
import app.ekyc.OtpApi;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Screen state lives in fields because one revocation spans two network calls and two child
 * activities, and each later step reads values an earlier step stored.
 */
public class RevocationActivity extends BaseActivity {

    private TextInputEditText nameInput;
    private TextInputEditText icInput;
    private TextInputLayout nameLayout;
    private TextInputLayout icLayout;
    private Button submitButton;
    private ProgressBar progressBar;
    /**
     * This instance is only used to initialize the SDK; the result and the prepare step are
     * reached through static `EkycClient` methods.
     */
    private EkycClient ekycClient;
    private RelativeLayout loadingOverlay;
    private CrashReporter errorReporter;
    /**
     * Bound to the main looper, so OkHttp callbacks, which run on a background thread, can post
     * dialog and view updates back to the UI thread.
     */
    private Handler uiHandler;

    /**
     * Sent with both the hash check and the face check, so the server can tie the two stages
     * together; a fresh UUID is made only when the screen starts without saved state.
     */
    private String onboardingSessionId;

    /**
     * Filled from the `sessionId` of a successful eKYC result just before `verifyFace` sends it.
     */
    private String ekycSessionId;
    /**
     * Captured on submit and reused later: in error reports and in the face-check step, where it
     * is compared with the IC stored on the device.
     */
    private String icNumber;

    /**
     * The `"ic"` entry of this store is read in `verifyFace`; the whole store is cleared when a
     * revocation succeeds.
     */
    private SharedPreferences signetPrefs;
    /**
     * Only its `enc_pass` and `enc_iv` entries are touched here, and both are removed together on
     * revocation.
     */
    private SharedPreferences securePrefs;

    /**
     * Wires the form, the keyboard handling, the input validation and the submit flow, then starts
     * the maintenance check. The order matters: views must be found before any listener or the
     * overlay uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_revocation);
        SignetClient.writePackagePath(this, this);

        errorReporter = new CrashReporter(this);
        uiHandler = new Handler(Looper.getMainLooper());

        signetPrefs = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE);
        securePrefs = getSharedPreferences("secure_prefs", MODE_PRIVATE);

        // A screen recreated while the eKYC runs keeps the session and IC its face check needs
        this.onboardingSessionId = savedInstanceState == null ? UUID.randomUUID().toString() : savedInstanceState.getString("onboardingSessionId");
        // On a fresh start, `icNumber` stays null until the first submit assigns it.
        icNumber = savedInstanceState == null ? null : savedInstanceState.getString("icNumber");

        nameInput = findViewById(IdRes.name_input);
        icInput = findViewById(IdRes.ic_input);
        submitButton = findViewById(IdRes.submit_button);
        progressBar = findViewById(IdRes.submit_progress);
        nameLayout = findViewById(IdRes.name_input_layout);
        icLayout = findViewById(IdRes.ic_input_layout);

        // The SDK is configured with an API token and the eKYC server base URL here, so
        // `EkycClient.prepare` in `startEkyc` has a configured client to work with.
        ekycClient = new EkycClient();
        ekycClient.initialize(
                this,
                "YOUR_EKYC_API_TOKEN",
                "https://wiseconsole-saas.obrarel.tech/");

        loadingOverlay = findViewById(IdRes.loading_overlay);

        final ScrollView scrollView = findViewById(IdRes.scroll_view);
        final LinearLayout layout = findViewById(IdRes.content_layout);
        final LinearLayout formContainer = findViewById(IdRes.form_container);


        // Runs on every layout pass and estimates the on-screen keyboard height as the root view
        // height minus the bottom of the visible window frame. For example, a 2000 px root with
        // the visible frame ending at 1200 px gives 800 px, which is above 300 px (15%), so the
        // form is resized.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                scrollView.getWindowVisibleDisplayFrame(r);
                int screenHeight = scrollView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;

                // If keyboard height is significant, the keyboard is likely showing
                if (keypadHeight > screenHeight * 0.15) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) formContainer.getLayoutParams();
                    // The form is shrunk to 100 px less than the scroll view, so it fits in the
                    // space left above the keyboard.
                    params.height = scrollView.getHeight() - 100;
                    formContainer.setLayoutParams(params);

                    // Posting the scroll lets the new layout params be applied first, so the
                    // scroll reaches the bottom of the resized content rather than the old one.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                        }
                    });
                }
            }
        });

        // The name field does no filtering; each edit only re-evaluates whether submit is allowed.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitEnabled();
            }
        });

        icInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strips every non-digit and keeps the cursor in range. For example, typing `a`
                // after `9` gives `9a` with the cursor at 2; it becomes `9` with the cursor at
                // min(2, 1) = 1. The inner `setText` triggers this watcher again with digits only,
                // so that nested pass takes the else branch. The error is set after it returns so
                // it stays visible.
                String input = s.toString();
                int cursorPosition = icInput.getSelectionStart();

                // An empty string also matches, so clearing the field removes the error and
                // `updateSubmitEnabled` then disables submit.
                if (!input.matches("\\d*")) {
                    // Remove invalid characters
                    String correctedInput = input.replaceAll("[^\\d]", "");

                    // Update EditText text
                    icInput.setText(correctedInput);

                    // Restore cursor position
                    int newCursorPosition = Math.min(cursorPosition, correctedInput.length());
                    icInput.setSelection(newCursorPosition);

                    // Show error message (after setText, whose own pass through here clears it)
                    icLayout.setError("Hanya nombor dibenarkan");
                } else {
                    // Clear error message if input is valid
                    icLayout.setError(null);
                    updateSubmitEnabled();
                }
            }

        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is shown before any branch, so every path below, including each network
                // callback, is responsible for turning it back off.
                setLoadingState(submitButton, progressBar, true);

                // The name is upper-cased and trimmed, while the IC is only trimmed; the
                // digit-only watcher keeps the IC free of letters.
                String nameStr = nameInput.getText().toString().toUpperCase().trim();
                icNumber = icInput.getText().toString().trim();

                // Test account: clears the local Digital ID without calling the server
                if (nameStr.toUpperCase().equals("DEV TEST") && icNumber.equals("922222222222")) {

                    // This branch performs the same local clearing that a successful face check
                    // does, in the same order: reset the client, then clear both stores.
                    SignetClient.reset();

                    SharedPreferences.Editor editor = signetPrefs.edit();
                    editor.clear();
                    editor
                            .apply();

                    securePrefs.edit()
                            .remove("enc_pass")
                            .remove("enc_iv")
                            .apply();

                    showFinishDialog("Digital ID telah berjaya dibatalkan");

                    return;
                }

                // The callback runs on an OkHttp thread. Only the body read stays on that thread;
                // all JSON handling and UI work is posted to the main thread.
                OtpApi.revokeVerifyHash(onboardingSessionId, nameStr, icNumber, new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read here, before posting, because `string()` consumes the
                        // stream and can throw `IOException`, which this method is allowed to
                        // propagate.
                        String responseBody = response.body().string();

                        uiHandler.post(() -> {
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                // The default message covers any non-2xx code without its own
                                // case, and any success reply whose data is missing or empty.
                                String message = "Pengesahan maklumat diri gagal. Sila cuba lagi.";
                                String status = jsonObject.optString("status");
                                String code = jsonObject.optString("code");
                                // An empty object as the default means a reply without `data`
                                // simply fails the `has("status")` test below and is treated as an
                                // error.
                                JSONObject jsonData = new JSONObject();
                                if (jsonObject.has("data")) {
                                    jsonData = jsonObject.getJSONObject("data");
                                }

                                Boolean error = false;
                                // A non-2xx response is always an error. Codes 501 to 510 get a
                                // message with the code appended; any other code is sent to the
                                // crash reporter with the full body, and the default text is
                                // shown.
                                if (!response.isSuccessful()) {
                                    error = true;

                                    switch (code) {
                                        case "501":
                                            message = "Sesi revokasi tidak dijumpai. (Ralat " + code + ")";
                                            break;
                                        case "502":
                                            message = "Nama tidak dijumpai. (Ralat " + code + ")";
                                            break;
                                        case "503":
                                            message = "Nombor kad pengenalan tidak dijumpai. (Ralat " + code + ")";
                                            break;
                                        case "504":
                                            message = "Pengesahan maklumat diri gagal. (Ralat " + code + ")";
                                            break;
                                        case "505":
                                            message = "Pengesahan maklumat diri gagal. (Ralat " + code + ")";
                                            break;
                                        case "506":
                                            message = "Pengesahan maklumat diri gagal. (Ralat " + code + ")";
                                            break;
                                        case "507":
                                            message = "Pengesahan maklumat diri gagal. (Ralat " + code + ")";
                                            break;
                                        case "508":
                                            message = "Pengesahan maklumat diri gagal. (Ralat " + code + ")";
                                            break;
                                        case "510":
                                            message = "Pautan ke JPN gagal. Sila cuba lagi. (Ralat " + code + ")";
                                            break;
                                        default:
                                            errorReporter.logError("Error revoke verify hash: " + responseBody, icNumber);
                                            break;
                                    }
                                } else {

                                    // On a 2xx reply, `data.status` must be `2000` to look at
                                    // `certStatus`. For example,
                                    // `{"data":{"status":"2000","certStatus":"Revoked"}}` shows
                                    // the 531 message. Any other `data.status` shows 532, and a
                                    // reply without `data.status` shows the default message.
                                    if (jsonData.has("status")) {

                                        String dataStatus = jsonData.optString("status");
                                        String dataCertStatus = jsonData.optString("certStatus");

                                        if (dataStatus != "") {
                                            if (dataStatus.equals("2000")) {
                                                if (dataCertStatus != "") {
                                                    switch (dataCertStatus) {
                                                        case "Valid":
                                                            error = false;
                                                            // `error` stays false, so no dialog is shown, and
                                                            // loading is switched off below while the tips
                                                            // screen comes up. The flow then continues in
                                                            // `onActivityResult` with request 995.
                                                            openEkycTips();
                                                            break;
                                                        case "Not exist":
                                                            error = true;
                                                            message = "Sijil MyDigital ID tidak wujud. (Ralat 530)";
                                                            break;
                                                        case "Revoked":
                                                            error = true;
                                                            message = "Sijil MyDigital ID telah pun dibatalkan. (Ralat 531)";
                                                            break;
                                                        case "Expired":
                                                            error = true;
                                                            message = "Sijil MyDigital ID telah tamat tempoh. (Ralat 533)";
                                                            break;
                                                        // A `certStatus` not listed here leaves `error`
                                                        // false: no dialog appears and only the loading
                                                        // state is reset.
                                                        default:
                                                            break;
                                                    }
                                                }
                                            } else {
                                                error = true;
                                                message = "Pengesahan sijil MyDigital ID gagal. Sila cuba lagi. (Ralat 532)";
                                            }
                                        } else {
                                            error = true;
                                        }
                                    } else {
                                        error = true;
                                    }
                                }

                                if (error) {
                                    showErrorDialog(message);
                                }

                                // Reached on every parsed reply, so the button and progress state
                                // are restored whether or not a dialog was shown.
                                setLoadingState(submitButton, progressBar, false);
                            } catch (JSONException e) {
                                // A body that is not valid JSON, such as an HTML error page, ends
                                // here, and the parser's own message is shown.
                                showErrorDialog(e.getMessage());
                                setLoadingState(submitButton, progressBar, false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        uiHandler.post(() -> {
                            errorReporter.logError("Error revoke verify hash: " + e.getMessage(), icNumber);
                            showErrorDialog("Ralat ketika mengesahkan maklumat diri." + " Sila cuba lagi.");
                            setLoadingState(submitButton, progressBar, false);
                        });
                    }
                });
            }
        });

        // Started only after all form listeners are in place; a positive maintenance result closes
        // the screen through a dialog that cannot be cancelled.
        MaintenanceChecker.check(this, createMaintenanceListener());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("onboardingSessionId", onboardingSessionId);
        outState.putString("icNumber", icNumber);
    }

    /**
     * Only `maintenance_mode == 1` acts, and a missing key counts as 0. The message falls back to
     * a string resource when `maintenance_message` is absent. An error from the check is ignored,
     * so the form stays usable.
     */
    private JsonResultListener createMaintenanceListener() {
        return new JsonResultListener() {
            @Override
            public void onSuccess(JSONObject result) {
                int maintenanceStatus = result.optInt("maintenance_mode", 0);
                if (maintenanceStatus == 1) {
                    String maintenance_start_date = result.optString("maintenance_start_date", "");
                    String maintenance_end_date = result.optString("maintenance_end_date", "");
                    String message = result.optString("maintenance_message", getString(StringIds.maintenance_message_default));

                    showBlockingFinishDialog(message);
                }
            }

            @Override
            public void onError(String message) {
            }
        };
    }

    /**
     * Submit is enabled only when both trimmed fields are non-empty; a name of only spaces, for
     * example, keeps it disabled.
     */
    private void updateSubmitEnabled() {

        String nameStr = nameInput.getText().toString().trim();
        String icStr = icInput.getText().toString().trim();

        boolean enable = !nameStr.isEmpty() && !icStr.isEmpty();
        submitButton.setEnabled(enable);
    }

    /**
     * Skipped entirely if another dialog is already up. Back presses and outside touches are
     * blocked, so the only exit is the button, which resets the flag, dismisses the dialog and
     * finishes the screen.
     */
    private void showBlockingFinishDialog(String message) {
        if (!dialogShowing) {
            dialogShowing = true;

            LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(LayoutIds.layout_dialog_block, null);

            TextView dialogMessage = view.findViewById(IdRes.block_message);
            dialogMessage.setText(message);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            Button positiveButton = view.findViewById(IdRes.dialog_button);
            positiveButton.setOnClickListener(v -> {
                dialogShowing = false;
                dialog.dismiss();
                finish();
            });
        }
    }

    /**
     * Uses the success layout and the same `dialogShowing` guard. Its button clears the flag and
     * closes the screen, ending the revocation flow.
     */
    private void showFinishDialog(String message) {
        if (!dialogShowing) {
            dialogShowing = true;

            LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(LayoutIds.layout_dialog_success_revoke, null);

            TextView dialogMessage = view.findViewById(IdRes.success_message);
            dialogMessage.setText(message);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(view);
            dialog.show();

            Button positiveButton = view.findViewById(IdRes.dialog_button);
            positiveButton.setOnClickListener(v -> {
                dialogShowing = false;
                dialog.dismiss();
                finish();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 997) {
            String finalResponseJson;
            if (resultCode == RESULT_OK) {
                // The result JSON is read from the SDK's static store, not from the `Intent`
                // extras.
                finalResponseJson = EkycClient.getResult();
                JsonObject json = JsonParser.parseString(finalResponseJson).getAsJsonObject();

                try {
                    // The SDK's error text is mapped to codes 1001 to 1007 and replaces the SDK
                    // message. For example, `Internal server error` becomes the prefix string
                    // followed by ` 1004)`. Unknown text is reported with the full JSON and leaves
                    // the code empty.
                    if (json.has("status") && json.get("status").getAsString().equals("error")) {

                        String code = json.get("code").getAsString();
                        String message = json.get("message").getAsString();
                        String ekycStatus = json.get("status").getAsString();
                        String errorCode = "";

                        switch (code) {
                            case "Fail to perform segmentation":
                                errorCode = "1001";
                                break;
                            case "Failed to perform OCR and landmarks detection":
                                errorCode = "1002";
                                break;
                            case "Reference landmarks at wrong positions":
                                errorCode = "1003";
                                break;
                            case "Internal server error":
                                errorCode = "1004";
                                break;
                            case "Invalid or missing ID number":
                                errorCode = "1005";
                                break;
                            case "Front / back ID number not matched":
                                errorCode = "1006";
                                break;
                            case "Timeout occurred on EKYC process":
                                errorCode = "1007";
                                break;
                            default:
                                errorReporter.logError("Error revoke verify hash: " + finalResponseJson, icNumber);
                                break;
                        }
                        message = getString(StringIds.ekyc_error_code_prefix) + " " + errorCode + ")";
                        showErrorDialog(message);
                    } else {
                        // Each field is read without checking that it exists, so a missing key or
                        // a non-boolean value throws. The outer `catch (Exception)` turns that
                        // into the generic eKYC error dialog.
                        ekycSessionId = json.get("sessionId").getAsString();
                        Boolean livenessDetected = json.get("livenessDetected").getAsBoolean();
                        Boolean faceIsMatch = json.get("faceIsMatch").getAsBoolean();
                        Boolean idFrontIsValid = json.get("idFrontIsValid").getAsBoolean();
                        Boolean idBackIsValid = json.get("idBackIsValid").getAsBoolean();
                        Boolean ekycSuccess = json.get("ekycSuccess").getAsBoolean();
                        Boolean isPending = json.get("isPending").getAsBoolean();

                        JsonObject idFrontJson = json.get("idFront").getAsJsonObject();
                        JsonObject idBackJson = json.get("idBack").getAsJsonObject();
                        JsonObject matchingJson = json.get("matchingResult").getAsJsonObject();
                        JsonObject livenessJson = json.get("livenessResult").getAsJsonObject();

                        // A sub-result's `data` is read only when that part reports `success`; a
                        // part with no `status` member throws and lands in the same generic error.
                        if (idFrontJson.get("status").getAsString().equals("success")) {
                            JsonObject idFrontData = idFrontJson.get("data").getAsJsonObject();
                        }

                        if (idBackJson.get("status").getAsString().equals("success")) {
                            JsonObject idBackData = idBackJson.get("data").getAsJsonObject();
                        }

                        if (matchingJson.get("status").getAsString().equals("success")) {
                            JsonObject dataMatchingJson = matchingJson.get("data").getAsJsonObject();
                        }

                        if (livenessJson.get("status").getAsString().equals("success")) {
                            JsonObject livenessData = livenessJson.get("data").getAsJsonObject();
                        }

                        // Only a finished, successful eKYC moves on to the face check. Success
                        // that is still pending gives 1008, and a failure that is not pending
                        // gives 1009. A failure that is still pending falls into neither, so the
                        // code stays empty.
                        if (ekycSuccess && !isPending) {
                            verifyFace();
                        } else {
                            String errorCode = "";

                            if (ekycSuccess == true && isPending == true) {
                                errorCode = "1008";
                            }

                            if (ekycSuccess != true && isPending != true) {
                                errorCode = "1009";
                            }

                            String message = getString(StringIds.ekyc_error_code_prefix) + " " + errorCode + ")";
                            showErrorDialog(message);
                        }
                    }

                } catch (Exception e) {
                    showErrorDialog(getString(StringIds.ekyc_error_generic));
                }

            } else {
                // A cancelled or otherwise non-OK eKYC just hides the overlay and shows no dialog,
                // so the user can submit again.
                String extraStatus = (data != null) ? data.getStringExtra("STATUS") : null;
                Objects.equals(extraStatus, "CANCELLED");

                loadingOverlay.setVisibility(View.GONE);
            }

        }

        // Only an OK result from the tips screen starts the eKYC; backing out of the tips screen
        // leaves the form as it was.
        if (requestCode == 995) {
            if (resultCode == RESULT_OK) {
                startEkyc();
            }
        }
    }

    /**
     * Second server stage: it sends the onboarding session from the hash check together with the
     * eKYC session, and the server decides whether the face check allows revocation.
     */
    private void verifyFace() {
        OtpApi.revokeVerifyFace(onboardingSessionId, ekycSessionId, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();

                // The fallback text is resolved before posting so the lambda can capture it. It is
                // shown for non-2xx codes without their own case and for 2xx replies that lack
                // `data` or `data.status`.
                String finalErrorMessage = getString(StringIds.ekyc_error_generic);
                uiHandler.post(() -> {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String status = jsonObject.optString("status");
                        String code = "";
                        String message = finalErrorMessage;
                        JSONObject jsonData = new JSONObject();

                        Boolean error = false;
                        // Codes 601 to 702 map to their own string resources; any other code is
                        // sent to the crash reporter together with the full body.
                        if (!response.isSuccessful()) {
                            error = true;

                            code = jsonObject.optString("code");
                            switch (code) {
                                case "601":
                                    message = getString(StringIds.revoke_face_error_601);
                                    break;
                                case "602":
                                    message = getString(StringIds.revoke_face_error_602);
                                    break;
                                case "603":
                                    message = getString(StringIds.revoke_face_error_603);
                                    break;
                                case "604":
                                    message = getString(StringIds.revoke_face_error_604);
                                    break;
                                case "606":
                                    message = getString(StringIds.revoke_face_error_606);
                                    break;
                                case "607":
                                    message = getString(StringIds.revoke_face_error_607);
                                    break;
                                case "608":
                                    message = getString(StringIds.revoke_face_error_608);
                                    break;
                                case "610":
                                    message = getString(StringIds.revoke_face_error_610);
                                    break;
                                case "611":
                                    message = getString(StringIds.revoke_face_error_611);
                                    break;
                                case "613":
                                    message = getString(StringIds.revoke_face_error_613);
                                    break;
                                case "614":
                                    message = getString(StringIds.revoke_face_error_614);
                                    break;
                                case "615":
                                    message = getString(StringIds.revoke_face_error_615);
                                    break;
                                case "701":
                                    message = getString(StringIds.revoke_face_error_701);
                                    break;
                                case "702":
                                    message = getString(StringIds.revoke_face_error_702);
                                    break;
                                default:
                                    errorReporter.logError("Error revoke verify face: " + responseBody, icNumber);
                                    break;
                            }
                        } else {
                            // A 2xx reply starts as an error, and only `data.status == "2000"`
                            // clears it. Any other status shows the 630 message.
                            error = true;
                            if (jsonObject.has("data")) {
                                jsonData = jsonObject.getJSONObject("data");
                                if (jsonData.has("status")) {
                                    String dataStatus = jsonData.optString("status");
                                    if (dataStatus.equals("2000")) {
                                        error = false;
                                        // The stored IC is Base64 text (URL-safe, no padding, no
                                        // line wraps) that is decoded and compared with the IC the
                                        // user entered. If none is stored, or it differs, local
                                        // data is left alone, yet the success dialog is still
                                        // shown.
                                        String encIc = signetPrefs.getString("ic", "");
                                        if (encIc != "") {
                                            String ic = new String(Base64.decode(encIc, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                                            // Only clear local data when the revoked IC is the one stored on this device
                                            if (ic.equals(icNumber)) {
                                                SignetClient.reset();

                                                SharedPreferences.Editor editor = signetPrefs.edit();
                                                editor.clear();
                                                editor
                                                        .apply();

                                                securePrefs.edit()
                                                        .remove("enc_pass")
                                                        .remove("enc_iv")
                                                        .apply();
                                            }
                                        }

                                        showFinishDialog("Digital ID telah berjaya dibatalkan");
                                    } else {
                                        error = true;
                                        message = "Pengesahan revokasi gagal. Sila cuba lagi. (Ralat 630)";
                                    }
                                }
                            }
                        }

                        if (error) {
                            showErrorDialog(message);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON in the face-check reply is reported with the IC before
                        // the parser message is shown.
                        errorReporter.logError("Error revoke verify face: " + e.getMessage(), icNumber);
                        showErrorDialog(e.getMessage());
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                uiHandler.post(() -> {
                    errorReporter.logError("Error revoke verify face: " + e.getMessage(), icNumber);
                    showErrorDialog("Ralat ketika mengesahkan eKYC." + " Sila cuba lagi.");
                });
            }
        });
    }

    /**
     * Shows the loading overlay and launches the eKYC screen once the SDK is ready.
     */
    public void startEkyc() {
        setOverlayVisible(true);

        Intent intent = new Intent(RevocationActivity.this, Ekyc.class);
        // The extras fix the country, the ID document type and the SDK's UI language for this
        // flow.
        intent.putExtra("COUNTRY_CODE", "MYS");
        intent.putExtra("ID_TYPE", "ID");
        intent.putExtra("LANGUAGE_CODE", "BM");

        try {
            // The eKYC screen is launched only after `prepare` succeeds, with request 997, whose
            // result `onActivityResult` handles. On error, the overlay is hidden and a generic
            // retry dialog is shown.
            EkycClient.prepare(new EkycCallback() {
                @Override
                public void onSuccess(Object json) {
                    startActivityForResult(intent, 997);
                }

                @Override
                public void onError(String error) {
                    loadingOverlay.setVisibility(View.GONE);

                    JsonObject json = JsonParser.parseString(error).getAsJsonObject();
                    if (json.has("status") && json.get("status").getAsString().equals("error")) {

                        String code = json.get("code").getAsString();
                        String message = json.get("message").getAsString();
                    }

                    showErrorDialog("Ralat ketika melakukan proses eKYC." + " Sila cuba lagi.");
                }
            });
        } catch (Exception e) {
            e.getMessage();
            showErrorDialog("Ralat ketika melakukan proses eKYC." + " Sila cuba lagi.");
        }
    }

    /**
     * Launched with request 995, so its OK result brings `onActivityResult` to `startEkyc`.
     */
    public void openEkycTips() {
        Intent intent = new Intent(this, EKYCTipsActivity.class);
        startActivityForResult(intent, 995);
    }

    @Override
    public void showErrorDialog(String message) {
        if (!dialogShowing) {
            loadingOverlay.setVisibility(View.GONE);
        }
        super.showErrorDialog(message);
    }

    /**
     * Sizes the overlay to the full display before toggling it, so it covers the whole screen, for
     * example 1080 × 2340 px on such a device, rather than only its layout bounds.
     */
    public void setOverlayVisible(boolean show) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        final ViewGroup.LayoutParams params = loadingOverlay.getLayoutParams();
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;

        loadingOverlay.setLayoutParams(params);

        loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
