/*
 * Lets the user switch on or off a fingerprint-protected copy of their password. Typing at least 8
 * characters enables the action button, and execute sends the text to savePassword. savePassword
 * checks it with SignetClient.matchCertificate against the name, IC, client certificate and uuid
 * kept in SignetClient_Pref. If it matches, the password is either encrypted under the
 * AndroidKeyStore AES key MyDIDKey after a biometric prompt, or the saved copy is removed after a
 * prompt. The key is made lazily: savePassword and decryptWithBiometric record pendingAction and
 * call checkBiometricAvailability, which reaches ensureKeyThenRetry to create the key, set
 * keyReady and replay the action. secure_prefs holds the ciphertext (enc_pass), its IV (enc_iv)
 * and lockout_time, and every prompt callback reads or writes that state.
 */
package my.bririlia.digitalid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import my.bririlia.signet.SignetClient;
import my.bririlia.signetclient.ColorRes;
import my.bririlia.signetclient.DrawableIds;
import my.bririlia.signetclient.IdRes;
import my.bririlia.signetclient.LayoutIds;
import my.bririlia.signetclient.StringIds;

import app.ekyc.CrashReporter;
import app.ekyc.BaseActivity;

public class SavePasswordActivity extends BaseActivity {

    private Handler mainHandler;
    /**
     * Kept as fields so that onDestroy can cancel each of these nine toasts if it is still on
     * screen when the activity goes away.
     */
    private Toast failToast, successToast, errorToast, resetToast, saveFailToast, extraToast, keyGenFailToast, saveErrorToast, biometricToast;
    /**
     * Guards the three dialog builders so a second dialog is not stacked on an open one. It is
     * cleared by the dialogs' buttons, by cancelling the message dialog, and by openDrawer and
     * closeDrawer.
     */
    private Boolean dialogShowing = false;
    private String sessionId;
    private CrashReporter errorReporter;
    private SharedPreferences securePrefs;
    private SharedPreferences signetPrefs;
    private TextView statusText;
    private EditText passwordInput = null;
    private TextView passwordHint = null;
    private Button actionButton = null;
    private TextInputLayout passwordLayout = null;
    private DrawerLayout drawerLayout = null;
    /**
     * Starts false, so the field begins masked; togglePasswordVisibility flips it on every
     * end-icon tap.
     */
    private boolean passwordVisible;
    /**
     * Mirrors whether enc_pass is non-empty. It picks the button label, and it decides whether a
     * verified password in savePassword is encrypted or the saved copy is disabled.
     */
    private boolean hasSavedPassword = false;
    /**
     * Set by a lockout error from any prompt and cleared by a successful prompt.
     * updateSaveButtonState also clears it once lockout_time is older than LOCKOUT_DELAY_MS. While
     * it is true, showStatus and updateSaveButtonState keep the action button disabled.
     */
    private boolean lockedOut = false;
    /**
     * Set only by ensureKeyThenRetry. Until it is true, savePassword and decryptWithBiometric
     * detour through checkBiometricAvailability instead of touching the keystore.
     */
    private boolean keyReady = false;
    /**
     * Either "save", "biometric" or empty; ensureKeyThenRetry replays the named action once the
     * key exists and then resets it to empty.
     */
    private String pendingAction = "";

    /**
     * Receives the plain password each time decryptWithBiometric succeeds.
     */
    private String lastPassword = "";
    private static final int LOCKOUT_DELAY_MS = 60000; // 60 seconds
    /**
     * Launches the system biometric enrolment screen. The result callback does nothing, and
     * onResume refreshes the button label when the user comes back.
     */
    private final ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            SavePasswordActivity::handleActivityResult);

    /**
     * Shown by checkBiometricAvailability while a lockout recorded less than LOCKOUT_DELAY_MS ago
     * is still in force. Only its OK button closes it.
     */
    private void showLockoutDialog() {
        if (!dialogShowing) {
            dialogShowing = true;
            final View myDIDDialog = getLayoutInflater().inflate(LayoutIds.dialog_lockout, null);

            // The transparent window background lets the inflated layout draw its own shape. Back
            // and outside touches are disabled so that OK, which resets dialogShowing, is the only
            // way out.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(myDIDDialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            Button okButton = myDIDDialog.findViewById(IdRes.ok_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogShowing = false;
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Shown when strong biometrics are unavailable and no recent lockout is stored. OK both closes
     * the dialog and opens enrolment.
     */
    private void showBiometricEnrollDialog() {
        if (!dialogShowing) {
            dialogShowing = true;
            final View myDIDDialog = getLayoutInflater().inflate(LayoutIds.dialog_biometric_enroll, null);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(myDIDDialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            Button okButton = myDIDDialog.findViewById(IdRes.ok_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogShowing = false;
                    dialog.dismiss();
                    // Settings.ACTION_BIOMETRIC_ENROLL exists from Android 11. The extra asks for
                    // the same BIOMETRIC_STRONG class that canAuthenticate checks.
                    Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                    enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, Authenticators.BIOMETRIC_STRONG);
                    activityLauncher.launch(enrollIntent);
                }
            });
        }
    }

    /**
     * Shows a result message. Its Close button also finishes the activity, so after a successful
     * enable or disable the user leaves this screen.
     */
    private void showMessageDialog(String message) {

        if (!dialogShowing) {
            dialogShowing = true;
            final View myDIDDialog = getLayoutInflater().inflate(LayoutIds.dialog_message, null);

            TextView dialogMessage = myDIDDialog.findViewById(IdRes.message_text);
            dialogMessage.setText(message);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(myDIDDialog);

            // When a renewal entry exists, back and outside touches are blocked, so Close, which
            // finishes the activity, is the only exit. Otherwise a cancel only clears
            // dialogShowing and the user stays on this screen.
            if(signetPrefs.contains("renewal")) {
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }
            // Back or an outside touch only closes the dialog
            dialog.setOnCancelListener(d -> dialogShowing = false);

            dialog.show();

            Button okButton = myDIDDialog.findViewById(IdRes.close_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogShowing = false;
                    dialog.dismiss();
                    finish();
                }
            });
        }
    }

    /**
     * Trims the text and cuts it into width-sized pieces, each followed by a newline. For example,
     * 130 characters at width 64 give lines of 64, 64 and 2 characters. Empty input gives an empty
     * string, so the PEM built from it has only its header and footer.
     */
    private String wrapLines(String pem, int width) {
        String input = pem.trim();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i += width) {
            result.append(input.substring(i, Math.min(input.length(), i + width))).append("\n");
        }
        return result.toString();
    }

    /**
     * Re-enables the action button unless a lockout is active, so a status shown during a lockout
     * cannot bring the button back. isError only picks between the highlight and normal text
     * colours.
     */
    private void showStatus(String message, boolean isError) {
        if (lockedOut) {
            actionButton.setEnabled(false);
        } else {
            actionButton.setEnabled(true);
        }
        statusText.setVisibility(TextView.VISIBLE);
        statusText.setText(message);

        int color;
        if (isError) {
            color = ColorRes.status_highlight;
        } else {
            color = ColorRes.status_normal;
        }

        statusText.setTextColor(getResources().getColor(color));
    }

    private static void handleActivityResult(ActivityResult result) { }

    /**
     * The icon shows the state being switched to: the hidden icon when the field becomes masked,
     * and the visible icon when it becomes plain text.
     */
    private void togglePasswordVisibility(View v) {

        if (passwordVisible) {
            // Switch to password mode
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passwordLayout.setEndIconDrawable(DrawableIds.ic_password_hidden);
        } else {
            // Switch to text mode
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passwordLayout.setEndIconDrawable(DrawableIds.ic_password_visible);
        }

        passwordVisible = !passwordVisible;
        passwordInput.setSelection(passwordInput.getText().length()); // Keep cursor at end
    }

    /**
     * Builds an encrypt cipher on MyDIDKey and hands it to a BIOMETRIC_STRONG prompt. Because the
     * key needs authentication for every use, doFinal only works on the cipher returned through
     * the successful authentication result. Nothing is written until that callback runs.
     */
    private void encryptAndStorePassword(Context appContext, String password) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey("MyDIDKey", null);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // In encrypt mode without an IV parameter, the keystore cipher generates a fresh IV. That
        // IV is read back after authentication so it can be stored.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(cipher);

        BiometricPrompt biometricPrompt = new BiometricPrompt(SavePasswordActivity.this,
                ContextCompat.getMainExecutor(SavePasswordActivity.this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try {
                            Cipher resultCipher = result.getCryptoObject().getCipher();

                            // Decryption needs the same IV, so it is saved next to the ciphertext
                            // as enc_iv. decryptWithBiometric and disableBiometric rebuild their
                            // ciphers from it.
                            byte[] iv = resultCipher.getIV();
                            byte[] encryptedBytes = resultCipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
                            // Stored as Base64
                            SharedPreferences.Editor editPrefs = securePrefs.edit();
                            editPrefs.putString("enc_pass", Base64.encodeToString(encryptedBytes, Base64.DEFAULT));
                            editPrefs.putString("enc_iv", Base64.encodeToString(iv, Base64.DEFAULT));
                            editPrefs.apply();

                            // Clearing the text fires the TextWatcher. updateSaveButtonState then
                            // sees length 0 and disables the button, and the next line repeats
                            // that directly.
                            passwordInput.setText("");
                            actionButton.setEnabled(false);

                            hasSavedPassword = true;
                            lockedOut = false;

                            actionButton.setText(StringIds.disable_biometric);

                            // Closing this dialog finishes the activity.
                            showMessageDialog("Tetapan biometrik berjaya diaktifkan");

                        } catch (Exception e) {
                            // doFinal is the only step that can realistically fail before the
                            // edits, so a failure here normally leaves enc_pass and enc_iv
                            // unchanged and only posts a status line.
                            getString(StringIds.error_generic);

                            showStatus(getString(StringIds.save_cancelled), false);
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        String bioErrMsg = "";

                        // Storing the time lets lockoutIsRecent hold the lockout for
                        // LOCKOUT_DELAY_MS. For example, a lockout recorded at t=1000000 keeps the
                        // button disabled when text changes at t=1030000, and
                        // updateSaveButtonState releases it at t=1061000.
                        if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {

                            long currentTime = System.currentTimeMillis();
                            securePrefs.edit().putLong("lockout_time", currentTime).apply();
                            lockedOut = true;
                            actionButton.setEnabled(false);
                            bioErrMsg = "Pengesahan biometrik tidak dapat diteruskan. (Terlalu banyak percubaan biometrik gagal. Cuba lagi kemudian.)";

                        } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_CANCELED) {

                            // All three cancel variants, including a system cancel, show the
                            // save_cancelled text as a normal-coloured status.
                            bioErrMsg = getString(StringIds.save_cancelled);

                        } else {

                            // Any other error shows its numeric BiometricPrompt code inside the
                            // message.
                            bioErrMsg = "Pengesahan biometrik tidak dapat diteruskan. (" + errorCode + ")";
                        }

                        if (!bioErrMsg.isEmpty()) {
                            showStatus(bioErrMsg, false);
                        }
                    }
                });

        // The negative button is required because device credentials are not among the allowed
        // authenticators.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Simpan Kata Laluan")
                .setDescription("Sila imbas cap jari anda")
                .setNegativeButtonText("Batal")
                .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                .build();

        // authenticate returns at once. The callbacks above run later on the main executor, which
        // is why they can update views directly.
        biometricPrompt.authenticate(promptInfo, cryptoObject);
    }


    /**
     * Runs after every text change. The 8-character minimum is checked first: "abc1234" (7
     * characters) disables the button and shows the warning hint, while "abc12345" reaches the
     * lockout check.
     */
    public void updateSaveButtonState() {
        if (passwordInput.getText().length() < 8) {
            actionButton.setEnabled(false);
            passwordHint.setTextColor(getResources().getColor(ColorRes.hint_warning));
            passwordHint.setText(StringIds.password_too_short);
        } else {
            if ("".equals(passwordInput.getText().toString())) {
                actionButton.setEnabled(false);
                passwordHint.setTextColor(getResources().getColor(android.R.color.white));

            } else {
                // A lockout ends LOCKOUT_DELAY_MS after it was recorded
                lockedOut = lockedOut && lockoutIsRecent();
                // If lockedOut was already false it stays false, so this line can only release a
                // lockout, never start one.
                actionButton.setEnabled(!lockedOut);
            }

            passwordHint.setText("");
        }
    }

    /**
     * Works for both directions of the toggle. The typed password must match the stored identity
     * before anything is encrypted or disabled, and a mismatch only marks the field with an error.
     */
    private void savePassword(Context appContext, String password) {

        // onCreate's silent checkBiometricAvailability(false) normally sets keyReady already. This
        // branch is taken when biometrics were unavailable then, and showDialog true lets the
        // lockout or enrol dialog appear.
        if (!keyReady) {
            pendingAction = "save";
            checkBiometricAvailability(true);
            return;
        }

        // name and ic are stored as URL-safe, unpadded, unwrapped Base64. A missing entry decodes
        // to zero bytes, so an empty string is passed on.
        byte[] name = Base64.decode(signetPrefs.getString("name", ""), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        byte[] ic = Base64.decode(signetPrefs.getString("ic", ""), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // The stored certificate is a bare Base64 body; it is rewrapped into 64-character lines
        // between PEM header and footer lines.
        String clientCert = wrapLines(signetPrefs.getString("clientCert", ""), 64);
        String pemCert = "-----BEGIN CERTIFICATE-----\n" + clientCert + "-----END CERTIFICATE-----";

        // Only a return value of 1 counts as a match. Any other value falls through to the
        // wrong-password error below.
        int result = SignetClient.matchCertificate(this, pemCert, new String(name), new String(ic), password, signetPrefs.getString("uuid", ""), false);

        if(result == 1) {

            try {

                // hasSavedPassword decides the direction. With a saved copy, the verified password
                // only authorises disableBiometric; otherwise the typed text is encrypted.
                if(hasSavedPassword) {

                    disableBiometric(appContext);

                } else {

                    encryptAndStorePassword(appContext, passwordInput.getText().toString());
                }

            } catch (Exception e) {
                getString(StringIds.error_generic);
                saveErrorToast = Toast.makeText(this, "Kata laluan gagal disimpan. Sila cuba lagi.", Toast.LENGTH_LONG);
                saveErrorToast.show();
            }

        } else {
            // The error stays visible until the next keystroke, when the TextWatcher clears it.
            passwordLayout.setError("Kata laluan salah");
            passwordInput.requestFocus();
            passwordInput.setSelection(passwordInput.getText().length());
        }
    }

    /**
     * Puts the saved password back into the field after a biometric prompt. It needs the key and a
     * stored enc_iv and enc_pass. Exceptions thrown before the prompt opens propagate to the
     * caller.
     */
    private void decryptWithBiometric(Activity activity, Context appContext) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException,
            NoSuchPaddingException {

        if (!keyReady) {
            pendingAction = "biometric";
            checkBiometricAvailability(true);
            return;
        }

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        SecretKey secretKey = (SecretKey) keyStore.getKey("MyDIDKey", null);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        String enc_iv = securePrefs.getString("enc_iv", "");
        final String enc_pass = securePrefs.getString("enc_pass", "");

        // With no enc_iv stored, this decodes to zero bytes. AES/CBC needs a 16-byte IV, so the
        // init below throws, and ensureKeyThenRetry turns that into a toast.
        byte[] savedIv = Base64.decode(enc_iv, Base64.DEFAULT);

        // This cipher is only authorised to run once the prompt has authenticated it through the
        // CryptoObject.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(savedIv));

        // The callbacks run on the main executor, so they may touch views.
        BiometricPrompt biometricPrompt = new BiometricPrompt(SavePasswordActivity.this,
                ContextCompat.getMainExecutor(appContext),
                new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        String bioErrMsg = "";

                        if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {

                            long currentTime = System.currentTimeMillis();
                            securePrefs.edit().putLong("lockout_time", currentTime).apply();
                            lockedOut = true;
                            actionButton.setEnabled(false);
                            bioErrMsg = "Pengesahan biometrik tidak dapat diteruskan. (Terlalu banyak percubaan biometrik gagal. Cuba lagi kemudian.)";

                        } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {

                            // Cancelled by the user: no message

                        } else {

                            // The user's own cancel stays silent, but unlike in the save prompt,
                            // ERROR_CANCELED falls into this branch and shows its code.
                            bioErrMsg = "Pengesahan biometrik tidak dapat diteruskan. (" + errorCode + ")";
                        }

                        if (!bioErrMsg.isEmpty()) {
                            showStatus(bioErrMsg, false);
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {

                        try {
                            byte[] encryptedData = Base64.decode(enc_pass, Base64.DEFAULT);
                            // Only the cipher from the authentication result may finish the
                            // operation, because the key requires authentication for each use.
                            byte[] decryptedData = result.getCryptoObject().getCipher().doFinal(encryptedData);
                            String password = new String(decryptedData, StandardCharsets.UTF_8);

                            // Setting the text fires the TextWatcher. A password of 8 or more
                            // characters then re-enables the button unless a recent lockout
                            // stands.
                            passwordInput.setText(password);

                            lastPassword = password;

                            successToast = Toast.makeText(getApplicationContext(), "Biometrik berjaya diakses", Toast.LENGTH_SHORT);
                            successToast.show();

                            lockedOut = false;

                        } catch (BadPaddingException | IllegalBlockSizeException e) {

                            // A padding or block-size failure means the stored ciphertext no
                            // longer fits this key or IV. The saved copy is dropped and the label
                            // switches back to enable.
                            securePrefs.edit().remove("enc_pass").remove("enc_iv").apply();

                            hasSavedPassword = false;

                            actionButton.setText(StringIds.enable_biometric);

                        } catch (Exception e) {

                            // Any other failure keeps the saved data and only shows a toast.
                            getString(StringIds.error_generic);

                            failToast = Toast.makeText(getApplicationContext(), "Ralat Biometrik. Sila cuba lagi.", Toast.LENGTH_LONG);
                            failToast.show();
                            e.printStackTrace();
                        }
                    }
                });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Kebenaran untuk akses kata laluan")
                .setDescription("Sila imbas cap jari anda")
                .setNegativeButtonText("Batal")
                .build();

        biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
    }

    /**
     * Creates MyDIDKey if it is absent, marks the key ready, then replays whatever savePassword or
     * decryptWithBiometric deferred. Failures inside the replay are caught here and shown as
     * toasts, but keystore failures before the replay propagate to checkBiometricAvailability.
     */
    private void ensureKeyThenRetry() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if(!keyStore.containsAlias("MyDIDKey")) {

            // AES in CBC mode with PKCS7 padding, matching the Cipher transformation used
            // elsewhere. User authentication is required with a validity of 0 seconds, so every
            // encrypt or decrypt must be authorised by its own biometric prompt.
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder("MyDIDKey",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(0)
                    .build();

            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(keyGenParameterSpec);
            keyGenerator.generateKey();
        }

        // This is set whether the key was just made or already existed.
        keyReady = true;

        if(pendingAction.equals("save")) {

            try {

                // keyReady is now true, so savePassword passes its guard this time and cannot loop
                // back here.
                savePassword(this, passwordInput.getText().toString());

            } catch (Exception e) {
                getString(StringIds.error_generic);
                saveFailToast = Toast.makeText(this, "Kata laluan gagal disimpan. Sila cuba lagi.", Toast.LENGTH_LONG);
                saveFailToast.show();
            }

        } else if(pendingAction.equals("biometric")) {

            try {
                decryptWithBiometric(this, getApplicationContext());

            } catch (Exception e) {
                getString(StringIds.error_generic);
                saveErrorToast = Toast.makeText(this, "Penjanaan biometrik gagal. Sila cuba lagi.", Toast.LENGTH_LONG);
                saveErrorToast.show();
            }
        }

        // Clearing the action after the replay means a later call, such as onCreate's silent
        // check, replays nothing.
        pendingAction = "";
    }

    /**
     * With strong biometrics available, it prepares the key and replays any pending action.
     * Otherwise, if showDialog is true, it explains why with a lockout or enrol dialog. The silent
     * call from onCreate shows no dialog.
     */
    private void checkBiometricAvailability(boolean showDialog) {

        BiometricManager biometricManager = BiometricManager.from(this);
        int result = biometricManager.canAuthenticate(Authenticators.BIOMETRIC_STRONG);

        if (result == BiometricManager.BIOMETRIC_SUCCESS) {

            try {

                final String enc_iv = securePrefs.getString("enc_iv", "");
                securePrefs.getString("enc_pass", "");
                // Called for its side effect as well as its result. An invalidated key and its
                // saved ciphertext are deleted here, before ensureKeyThenRetry recreates the key.
                boolean hasValidKey = hasValidKey();

                // With no stored IV or no usable key, ensureKeyThenRetry creates the key if needed.
                // Either way it sets keyReady and replays pendingAction.
                if(enc_iv.equals("") || hasValidKey == false) {

                    ensureKeyThenRetry();

                } else {

                    ensureKeyThenRetry();
                }

            } catch (Exception e) {
                    // Key creation or a keystore failure ends here with a toast; keyReady stays
                    // false, so the next save tries again.
                    e.printStackTrace();
                    keyGenFailToast = Toast.makeText(this, "Penjanaan kekunci biometrik gagal. Sila cuba lagi.", Toast.LENGTH_LONG);
                    keyGenFailToast.show();
            }

        } else if (showDialog) {
            // lockout_time is written by the prompt callbacks on ERROR_LOCKOUT. For example, a
            // lockout at time t checked at t+45000 ms shows the lockout dialog, while at t+61000
            // ms, or with no lockout stored (0), the enroll dialog is shown.
            // Show the lockout dialog while the last lockout is less than a minute old
            if (lockoutIsRecent()) {
                showLockoutDialog();

            } else {
                showBiometricEnrollDialog();
            }
        }

    }

    /** True while the lockout stored in lockout_time is less than LOCKOUT_DELAY_MS old. */
    private boolean lockoutIsRecent() {
        final long lockoutTime = securePrefs.getLong("lockout_time", 0);
        // A lockout_time later than the current clock gives a negative difference, which also
        // counts as recent.
        return lockoutTime > 0 && System.currentTimeMillis() - lockoutTime < LOCKOUT_DELAY_MS;
    }

    /**
     * Returns true only when MyDIDKey exists and an encrypt init on it succeeds. Init needs no
     * prompt for a per-use key, so this test is silent. It also changes state: an unrecoverable or
     * invalidated key is removed together with the saved password.
     */
    private boolean hasValidKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (keyStore.containsAlias("MyDIDKey")) {
                try {
                    SecretKey key = (SecretKey) keyStore.getKey("MyDIDKey", null);
                    // A new biometric enrolment invalidates the key for good, which cipher init
                    // shows. Such a key is deleted, so ensureKeyThenRetry makes a new one.
                    Cipher.getInstance("AES/CBC/PKCS7Padding").init(Cipher.ENCRYPT_MODE, key);
                    return key != null;
                } catch (UnrecoverableKeyException | KeyPermanentlyInvalidatedException e) {

                    keyStore.deleteEntry("MyDIDKey");
                    securePrefs.edit().remove("enc_pass").remove("enc_iv").apply();

                    // With the ciphertext gone, the flag and label are reset so that the next save
                    // encrypts again under the new key.
                    hasSavedPassword = false;

                    actionButton.setText(StringIds.enable_biometric);
                }
            }
        } catch (Exception e) {
            // Any keystore failure counts as no usable key
        }
        return false;
    }

    public void cancel(View view) {
        finish();
    }

    public void closeDrawer(View view) {
        dialogShowing = false;
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Removes only the stored ciphertext and IV. The key stays, and hasSavedPassword and the label
     * keep their old values until onResume reads enc_pass again.
     */
    public void devReset(View view) {
        securePrefs.edit().remove("enc_pass").remove("enc_iv").apply();
        resetToast = Toast.makeText(this, "Kata laluan berjaya dibuang", Toast.LENGTH_SHORT);
        resetToast.show();
    }

    /**
     * v may be null, in which case there is no window token and the keyboard step is skipped.
     */
    public void execute(View v) {

        if(v != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(),0);
        }

        try {

            savePassword(this, passwordInput.getText().toString());

        } catch (Exception e) {
            getString(StringIds.error_generic);
            extraToast = Toast.makeText(this, "Kata laluan gagal disimpan. Sila cuba lagi.", Toast.LENGTH_LONG);
            extraToast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_save_password);
        int intColor = getColor(ColorRes.drawer_scrim);
        drawerLayout = findViewById(IdRes.drawer_layout);
        drawerLayout.setScrimColor(intColor);
        errorReporter = new CrashReporter(this);
        mainHandler = new Handler(Looper.getMainLooper());
        signetPrefs = this.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        // Both preference files must be open before checkBiometricAvailability runs below, because
        // hasValidKey may edit secure_prefs and relabel actionButton.
        securePrefs = this.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE);

        sessionId = UUID.randomUUID().toString();

        statusText = findViewById(IdRes.status_text);
        passwordInput = findViewById(IdRes.password_input);
        passwordHint = findViewById(IdRes.password_hint);
        actionButton = findViewById(IdRes.action_button);
        // The button starts disabled and is enabled only through updateSaveButtonState once 8 or
        // more characters are typed.
        actionButton.setEnabled(false);

        passwordLayout = findViewById(IdRes.password_layout);
        passwordLayout.setEndIconOnClickListener(v -> {
            togglePasswordVisibility(v);
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordLayout.setError(null); // Clear error on text change
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveButtonState();
            }
        });

        // This runs before the label is set so that, if hasValidKey deletes an invalidated key and
        // its data, the check below already sees enc_pass as removed.
        checkBiometricAvailability(false);

        if(securePrefs.getString("enc_pass", "") == "") {
            hasSavedPassword = false;
            actionButton.setText(StringIds.enable_biometric);

        } else {
            hasSavedPassword = true;
            actionButton.setText(StringIds.disable_biometric);
        }

    }

    /**
     * Cancels each toast that was created, so none stays on screen after the activity is gone.
     */
    @Override
    protected void onDestroy() {

        if (errorToast != null) {
            errorToast.cancel();
        }
        if (resetToast != null) {
            resetToast.cancel();
        }
        if (saveFailToast != null) {
            saveFailToast.cancel();
        }
        if (extraToast != null) {
            extraToast.cancel();
        }
        if (keyGenFailToast != null) {
            keyGenFailToast.cancel();
        }
        if (saveErrorToast != null) {
            saveErrorToast.cancel();
        }
        if (biometricToast != null) {
            biometricToast.cancel();
        }
        if (successToast != null) {
            successToast.cancel();
        }
        if (failToast != null) {
            failToast.cancel();
        }
        super.onDestroy();
    }

    /**
     * Re-reads enc_pass on every return to the screen, for example after enrolment or devReset, so
     * hasSavedPassword and the label match what is stored.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(securePrefs.getString("enc_pass", "") == "") {
            hasSavedPassword = false;
            actionButton.setText(StringIds.enable_biometric);

        } else {
            hasSavedPassword = true;
            actionButton.setText(StringIds.disable_biometric);
        }
    }

    /**
     * Opening or closing the drawer also releases the dialog guard.
     */
    public void openDrawer(View view) {
        dialogShowing = false;
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Asks for a biometric on a decrypt cipher built from the saved IV, but the success callback
     * never uses that cipher. Authentication alone triggers deleting enc_pass and enc_iv, and
     * MyDIDKey stays in the keystore.
     */
    public void disableBiometric(Context appContext) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            SecretKey secretKey = (SecretKey) keyStore.getKey("MyDIDKey", null);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

            // As in decryptWithBiometric, a missing enc_iv gives an empty IV, so init throws and
            // the catch below shows errorToast.
            byte[] savedIv = Base64.decode(securePrefs.getString("enc_iv", ""), Base64.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(savedIv));

            BiometricPrompt biometricPrompt = new BiometricPrompt(SavePasswordActivity.this,
                    ContextCompat.getMainExecutor(appContext),
                    new BiometricPrompt.AuthenticationCallback() {

                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);

                            String bioErrMsg = "";

                            if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {

                                long currentTime = System.currentTimeMillis();
                                securePrefs.edit().putLong("lockout_time", currentTime).apply();
                                // The button is not disabled here; showStatus, called below, sees
                                // lockedOut and disables it.
                                lockedOut = true;
                                bioErrMsg = "Pengesahan biometrik tidak dapat diteruskan. (Terlalu banyak percubaan biometrik gagal. Cuba lagi kemudian.)";

                            } else if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                    || errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                                bioErrMsg = getString(StringIds.disable_cancelled);

                            } else {
                                bioErrMsg = "Pengesahan biometrik tidak dapat diteruskan. (" + errorCode + ")";
                            }

                            showStatus(bioErrMsg, false);
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // Removing both entries is what disables biometrics; onResume and
                            // onCreate read the empty enc_pass as the disabled state.
                            securePrefs.edit().remove("enc_pass").remove("enc_iv").apply();
                            passwordInput.setText("");
                            actionButton.setEnabled(false);

                            hasSavedPassword = false;
                            lockedOut = false;

                            actionButton.setText(StringIds.enable_biometric);

                            showMessageDialog("Tetapan biometrik berjaya dinyahaktifkan");
                        }
                    });

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Kebenaran untuk nyahaktifkan biometrik")
                    .setDescription("Sila imbas cap jari anda")
                    .setNegativeButtonText("Batal")
                    .build();

            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));

        } catch (Exception e) {

            getString(StringIds.error_generic);

            errorToast = Toast.makeText(getApplicationContext(), "Ralat biometrik. Sila cuba lagi.", Toast.LENGTH_LONG);
            errorToast.show();
        }
    }
}
