package my.bririlia.signetclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import my.bririlia.digitalid.EverificationActivity;
import my.bririlia.signet.SignetClient;

/**
 * One confirmation of a request: the dialog with the title and message (and the PIN where the
 * action signs), the signing, then onSignResult. DIGSIGN ("6") writes a detached CMS of the file
 * to "<filepath>.p7s"; DIGSIGN_HASH ("8") signs the Base64 "hash" extra and keeps the CMS for
 * getSignedHash. With showEkyc the holder's eKYC runs after the user confirms, before the signing.
 */
public class SigningSession {

    private static final int EKYC = 6001;
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private final Activity activity;
    private final SignCallback callback;
    private String action, title, message, filepath, pin, signedHash;
    private Uri uri;
    private AlertDialog dialog;
    private boolean open, showEkyc;

    public <A extends Activity & SignCallback> SigningSession(A activity) {
        this.activity = activity;
        this.callback = activity;
    }

    public void start(String action, String callingPackage, String title, String message, String filepath, String filename, String filemime, Uri uri, boolean showEkyc, boolean renew) {
        this.action = action;
        this.title = title;
        this.message = message;
        this.filepath = filepath;
        this.uri = uri;
        this.showEkyc = showEkyc;
        open = true;
    }

    /** PROXYSIGN_HASH ("8"): signs the "hash" extra at once with the proxy key, which needs no PIN. */
    public void signWithProxy(String action) {
        this.action = action;
        finish(sign(null));
    }

    /** The CMS over the "hash" extra in URL-safe Base64 once action "8" has signed; null before. */
    public String getSignedHash() {
        return signedHash;
    }

    /** Shows the dialog while the session waits for the user. */
    public void resume() {
        if (!open || dialog != null || activity.isFinishing()) return;
        View pinView = signs() ? activity.getLayoutInflater().inflate(LayoutIds.dialog_signing_pin, null) : null;
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(pinView)
                .setCancelable(false)
                .setPositiveButton(StringIds.confirm, (d, w) -> confirm(signs() ? ((EditText) pinView.findViewById(IdRes.pin_input)).getText().toString() : null))
                .setNegativeButton(StringIds.cancel, (d, w) -> finish(1))
                .show();
    }

    public void pause() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Signs (where the action signs) and ends. With showEkyc it first starts EverificationActivity
     * for the holder (the stored certificate's CN, or before one is stored the name STORECERT
     * saved; the IC REG stored) and waits for its answer.
     */
    private void confirm(String pin) {
        if (!showEkyc) {
            finish(signs() ? sign(pin) : 0);
            return;
        }
        this.pin = pin;
        SharedPreferences pref = activity.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        String cert = pref.getString("clientCert", "");
        Intent ekyc = new Intent(activity, EverificationActivity.class);
        ekyc.putExtra("name", cert.isEmpty() ? new String(Base64.decode(pref.getString("name", ""), FLAGS)) : CertUtils.commonName(cert));
        ekyc.putExtra("ic", new String(Base64.decode(pref.getString("ic", ""), FLAGS)));
        activity.startActivityForResult(ekyc, EKYC);
    }

    /** The eKYC's answer: the request goes on only when it verified the holder, otherwise status 4. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != EKYC) return;
        boolean passed = false;
        try {
            passed = resultCode == Activity.RESULT_OK && new JSONObject(data.getStringExtra("data")).getBoolean("ekycSuccess");
        } catch (Exception e) {
            // no answer, or one without ekycSuccess
        }
        finish(passed ? (signs() ? sign(pin) : 0) : 4);
    }

    private boolean signs() {
        return "6".equals(action) || "8".equals(action);
    }

    private void finish(int status) {
        open = false;
        dialog = null;
        callback.onSignResult(status, action);
    }

    /**
     * 0 when signed, 2 when the PIN (without one, the device secret for the proxy key) does not open
     * the key, 3 when the input cannot be read or the output written.
     */
    private int sign(String pin) {
        SharedPreferences pref = activity.getSharedPreferences("SignetClient_Pref", Context.MODE_PRIVATE);
        String chain = CertUtils.normalizePem(pref.getString("clientCert", ""));
        String uid = MessageUtils.getDeviceSecret(activity);
        try {
            if ("6".equals(action)) {
                byte[] cms = SignetClient.signCMS(activity, read(uri), pin, chain, null, uid, true);
                if (cms == null) return 2;
                try (FileOutputStream out = new FileOutputStream(filepath + ".p7s")) {
                    out.write(cms);
                }
            } else {
                byte[] hash = Base64.decode(activity.getIntent().getStringExtra("hash"), Base64.DEFAULT);
                byte[] cms = pin == null ? SignetClient.signProxyCMS(activity, hash, null, uid, false) : SignetClient.signCMS(activity, hash, pin, chain, null, uid, false);
                if (cms == null) return 2;
                signedHash = Base64.encodeToString(cms, FLAGS);
            }
            return 0;
        } catch (Exception e) {
            return 3;
        }
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return CertUtils.readAll(in);
        }
    }
}
