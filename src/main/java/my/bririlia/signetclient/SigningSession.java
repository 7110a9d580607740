package my.bririlia.signetclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.io.InputStream;

import my.bririlia.signet.SignetClient;

/**
 * One confirmation of a request: the dialog with the title and message (and the PIN where the
 * action signs), the signing, then onSignResult. DIGSIGN ("6") writes a detached CMS of the file
 * to "<filepath>.p7s"; DIGSIGN_HASH ("8") signs the Base64 "hash" extra and keeps the CMS in the
 * "signedHash" preference.
 */
public class SigningSession {

    private final Activity activity;
    private final SignCallback callback;
    private String action, title, message, filepath;
    private Uri uri;
    private AlertDialog dialog;
    private boolean open;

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
        open = true;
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
                .setPositiveButton(StringIds.confirm, (d, w) -> finish(signs() ? sign(((EditText) pinView.findViewById(IdRes.pin_input)).getText().toString()) : 0))
                .setNegativeButton(StringIds.cancel, (d, w) -> finish(1))
                .show();
    }

    public void pause() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private boolean signs() {
        return "6".equals(action) || "8".equals(action);
    }

    private void finish(int status) {
        open = false;
        dialog = null;
        callback.onSignResult(status, action);
    }

    /** 0 when signed, 2 when the PIN does not open the key, 3 when the input cannot be read or the output written. */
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
                byte[] cms = SignetClient.signCMS(activity, Base64.decode(activity.getIntent().getStringExtra("hash"), Base64.DEFAULT), pin, chain, null, uid, false);
                if (cms == null) return 2;
                pref.edit().putString("signedHash", Base64.encodeToString(cms, Base64.NO_WRAP)).apply();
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
