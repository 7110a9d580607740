package my.bririlia.signetclient;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.ekyc.BaseActivity;
import my.bririlia.digitalid.EverificationActivity;
import my.bririlia.signet.SignetClient;

/**
 * Entry activity for signetclient.intent.action.REQUEST_* intents. Every path ends by setting a
 * result and finishing, either directly or after the signing session reports back.
 */
public class AuthzRequest extends BaseActivity implements SignCallback {

    private SigningSession	ss;
    private SharedPreferences displayPref;
    private String callingPackage;
    private String name, ic;
    private String echoedName;

    /**
     * Issues a fresh session key on each call and stores it and its digest under the caller's
     * package, replacing whatever an earlier request stored. The payload is
     * "<digest>.<name>.<package>". The name is the stored one, already Base64, or the certificate
     * that SUBMITCERT, DIGSIGN and the hash actions echo, in the same encoding. The package uses the
     * same encoding ExecuteStoreCert checks in the package field of a store request. After the
     * hash actions a fourth field follows: the session's CMS over the hash.
     */
    private void returnSignedResult(String action) {

        String sessionKey = ClientKeyUtils.newSessionKey(this);
        ClientKeyUtils.storeKey(this, callingPackage, sessionKey);

        String digest = ClientKeyUtils.digestKey(sessionKey);
        ClientKeyUtils.storeDigest(this, callingPackage, digest);
        String uname = echoedName == null ? displayPref.getString("name", "") : Base64.encodeToString(echoedName.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        String signedHash = ss == null || ss.getSignedHash() == null ? "" : "." + ss.getSignedHash();
        String message = MessageUtils.buildResponse(this, "1", action, digest + "." + uname + "." + Base64.encodeToString(callingPackage.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + signedHash);

        Intent data = new Intent();
        // setResult keeps this Intent, so the extra put after it is still returned on finish.
        setResult(RESULT_OK, data);
        data.putExtra("data", message);
        finish();
    }


    /**
     * Returns -1 for a missing date. Whole days left, rounded down: 36 hours left gives 1, 12 hours
     * left gives 0, and any time past gives below zero (12 hours past gives -1).
     */
    private long daysUntilExpiry(Date notAfterDate) {

        if (notAfterDate == null) return -1;

        Date now = new Date();
        long expTime = notAfterDate.getTime() - now.getTime();

        // Return days until expiry
        return Math.floorDiv(expTime, TimeUnit.DAYS.toMillis(1));
    }

    private Date getCertExpiry() {

        // A stored certificate that fails to parse yields null. daysUntilExpiry turns that into
        // -1, and isCertExpired then reports it as expired.
        String ess = displayPref.getString("clientCert", "");
        byte[] bcert = Base64.decode(ess, Base64.DEFAULT);
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream inStream = new ByteArrayInputStream(bcert);
            X509Certificate usercert = (X509Certificate) certFactory.generateCertificate(inStream);
            return usercert.getNotAfter();

        } catch (CertificateException cex) {
            // unreadable certificate, treated as having no expiry date
        }

        return null;
    }

    private Boolean isCertExpired() {

        Date notAfter = getCertExpiry();
        long days = daysUntilExpiry(notAfter);

        if (days < 0)
            return true;
        else
            return false;
    }

    private void returnError(String error_code) {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        data.putExtra("data", error_code);
        finish();
    }

    private void handleIntent(Intent authzIntent) {

        String authzAction = authzIntent.getAction();
        String callerCert = authzIntent.getStringExtra("appcert");
        int status = SignetClient.getStatus();
        CertVerifier cv = new CertVerifier(this);

        // Caller must hold a trusted app certificate unless it is this app
        if (cv.verify(callerCert, callingPackage, "app_trustedca.pem") || "my.bririlia.signetclient".equals(callingPackage)) {

            // REG, STORECERT and INTERNAL_STORECERT run at any SignetClient status. Every other
            // action needs status 2, otherwise it ends with 425.
            if ("signetclient.intent.action.REQUEST_REG".equals(authzAction)
                    || "signetclient.intent.action.REQUEST_STORECERT".equals(authzAction)
                    || "signetclient.intent.action.REQUEST_INTERNAL_STORECERT".equals(authzAction)
                    || status == 2) {
                PermissionChecker checker = new PermissionChecker(this);
                // On API 33 and up the storage permission is not checked at all. Below that, a
                // missing grant ends with 404.
                if (checker.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) || Build.VERSION.SDK_INT >= 33) { // permission only required for older device

                    String action = "0";
                    String message = "";
                    String title = "";
                    String filepath = "";
                    String filename = "", filemime = "";
                    // ekycFlow stays true for outside callers. Each branch clears it when the
                    // caller is this app, and EVERIFICATION always clears it.
                    boolean ekycFlow = true;
                    boolean toRenew = false;
                    Uri furi = null;

                    if ("signetclient.intent.action.REQUEST_REG".equals(authzAction)) {
                        action = "0";
                        // name and ic are stored as URL-safe Base64 without padding, and
                        // ExecuteStoreCert decodes them with the same flags. These locals shadow
                        // the name and ic fields, which only EVERIFICATION sets.
                        String name = authzIntent.getStringExtra("name").trim();
                        String ic = authzIntent.getStringExtra("ic").trim();
                        String uname = Base64.encodeToString(name.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                        String uic = Base64.encodeToString(ic.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                        SharedPreferences.Editor edit = this.displayPref.edit();
                        edit.putString("name", uname);
                        edit.putString("ic", uic);
                        edit.apply();
                        returnSignedResult(action);
                        return;
                    } else if ("signetclient.intent.action.REQUEST_INTERNAL_STORECERT".equals(authzAction) || "signetclient.intent.action.REQUEST_STORECERT".equals(authzAction)) {
                        action = "2";
                        String username = authzIntent.getStringExtra("name").trim();
                        saveName(username);

                        // With a stored password the request is answered at once, with no dialog.
                        // Only a store without a password goes through the renew-flagged dialog.
                        if (!displayPref.contains("password")) {
                            ekycFlow = true;
                            toRenew = true;
                            title = getString(StringIds.storecert_title);
                            message = getString(StringIds.storecert_message);

                            if (callingPackage.equals(getApplicationContext().getPackageName())) {
                                message = getString(StringIds.storecert_message_self);
                                ekycFlow = false;
                            }

                        } else {
                            returnSignedResult(action);
                            return;
                        }
                    } else if ("signetclient.intent.action.REQUEST_INTERNAL_SUBMITCERT".equals(authzAction) || "signetclient.intent.action.REQUEST_SUBMITCERT".equals(authzAction)) {
                        action = "4";
                        String cert = displayPref.getString("clientCert", "");
                        String domain = "";
                        if (authzIntent.getStringExtra("domain") != null) {
                            domain = authzIntent.getStringExtra("domain");
                        }

                        // returnSignedResult echoes the normalized client certificate as the name
                        // field; the "name" preference keeps the registered name.
                        echoedName = CertUtils.normalizeCert(cert);
                        title = getString(StringIds.submitcert_title);
                        message = getString(StringIds.submitcert_message);

                        toRenew = false;

                        if (callingPackage.equals(getApplicationContext().getPackageName())) {
                            if (domain.equals(""))
                                message = getString(StringIds.submitcert_message_self) + "?";
                            else {
                                message = getString(StringIds.submitcert_message_domain) + " " + domain + getString(StringIds.message_suffix);
                            }
                            ekycFlow = false;
                        }
                        // A pending renewal overrides the title and message, even for calls from
                        // this app, and sets toRenew.
                        if (displayPref.contains("renewal")) {
                            toRenew = true;
                            title = "Pengesahan";
                            message = "Tekan butang OK sebagai tanda setuju memperbaharui sijil digital.";
                        }
                    } else if ("signetclient.intent.action.REQUEST_DIGSIGN".equals(authzAction)) {
                        action = "6";
                        filepath = authzIntent.getStringExtra("filepath");
                        filename = authzIntent.getStringExtra("filename");
                        filemime = authzIntent.getStringExtra("mimetype");
                        furi = authzIntent.getStringExtra("uri") == null ? null : Uri.parse(authzIntent.getStringExtra("uri"));
                        String cert = displayPref.getString("clientCert", "");
                        echoedName = CertUtils.normalizeCert(cert);

                        title = getString(StringIds.digsign_title);
                        message = getString(StringIds.digsign_message) + " " + filename + getString(StringIds.digsign_message_suffix);

                        if (callingPackage.equals(getApplicationContext().getPackageName())) {
                            message = getString(StringIds.digsign_message_self) + " " + filename + getString(StringIds.message_suffix);
                            ekycFlow = false;
                        }
                    } else if ("signetclient.intent.action.REQUEST_DIGSIGN_HASH".equals(authzAction)) {
                        // Shares action "8" with PROXYSIGN_HASH, which skips the dialog and
                        // signs with the proxy key straight away.
                        action = "8";
                        String cert = displayPref.getString("clientCert", "");
                        echoedName = CertUtils.normalizeCert(cert);

                        title = getString(StringIds.digsign_title);
                        message = getString(StringIds.digsign_hash_message);

                        if (callingPackage.equals(getApplicationContext().getPackageName())) {
                            message = getString(StringIds.digsign_hash_message_self);
                            ekycFlow = false;
                        }
                    } else if ("signetclient.intent.action.REQUEST_PROXYSIGN_HASH".equals(authzAction)) {
                        action = "8";
                        String cert = displayPref.getString("clientCert", "");
                        echoedName = CertUtils.normalizeCert(cert);

                        ss = new SigningSession(this);
                        ss.signWithProxy(action);
                        return;
                    } else if ("signetclient.intent.action.REQUEST_EVERIFICATION".equals(authzAction)) {
                        //First check if digital ID is expired or not?
                        boolean certExp = isCertExpired();
                        // A missing or unparsable certificate counts as expired, so this also
                        // returns 425 when no digital ID is stored.
                        if (certExp) {
                            returnError(Integer.toString(425)); //NOT-READY, ask user to get/renew digital ID
                            return;
                        }
                        // name is the stored certificate's CN and ic comes from the intent. Both
                        // are kept in fields so onSignResult can pass them on.
                        name = CertUtils.commonName(displayPref.getString("clientCert", ""));
                        ic = authzIntent.getStringExtra("ic").trim();
                        action = "10";
                        ekycFlow = false;

                        title = getString(StringIds.everification_title);
                        message = getString(StringIds.everification_message);
                    } else {
                        returnError(Integer.toString(402));//Bad REQUEST
                        return;
                    }

                    showSigningDialog(action, title, message, filepath, filename, filemime, furi, ekycFlow, toRenew);
                } else {//return cancel
                    returnError(Integer.toString(404));//Access denied to external storage
                }

            } else {
                returnError(Integer.toString(425));//Token Not Ready
            }


        } else {
            returnError(Integer.toString(403));//FORBIDDEN
        }
    }

    private void saveName(String username) {

        String encoded_name = Base64.encodeToString(username.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

        SharedPreferences.Editor edit = this.displayPref.edit();
        edit.putString("name", encoded_name);
        edit.apply();
    }

    /**
     * ss is kept so that onPause, onResume and onActivityResult can forward to the session.
     */
    private void showSigningDialog(String actiontype, String title, String message, String filepath, String filename, String filemime, Uri uri, boolean showEkyc, boolean renew) {

        ss = new SigningSession(this);
        ss.start(actiontype, callingPackage, title, message, filepath, filename, filemime, uri, showEkyc, renew);
        ss.resume();
    }

    @Override
    public void onSignResult(int status, String action) {

        // Any non-zero status from the session ends with 426. Action "10" still needs the
        // e-verification step before a result goes back.
        if (status != 0) {
            returnError(Integer.toString(426));
        } else {
            if (action.equals("10")) {
                //Pass the name and IC to the e-verification activity
                Intent everification = new Intent(this, EverificationActivity.class);
                everification.putExtra("name", name);
                everification.putExtra("ic", ic);
                startActivityForResult(everification, 6000);
            } else {
                returnSignedResult(action);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ss != null) {
            ss.onActivityResult(requestCode, resultCode, data);
        }

        // Results with another request code (the session takes its eKYC's) are ignored. The
        // callee's "data" extra is returned unchanged, as the payload on success or as the error
        // code otherwise; a result without data (the user backed out) ends as cancelled, 419.
        if (requestCode == 6000) {

            String message = data == null ? Integer.toString(419) : data.getExtras().getString("data");

            if (resultCode == RESULT_OK) {
                Intent pass = new Intent();
                setResult(RESULT_OK, pass);
                pass.putExtra("data", message);
                finish();
            } else {//return if canceled or error
                returnError(message);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_blank);
        SignetClient.writePackagePath(this, this);
        getFilesDir();

        // getCallingPackage is only set when the caller used startActivityForResult. All caller
        // checks and per-package key storage depend on it.
        callingPackage = getCallingPackage();
        displayPref = getSharedPreferences("SignetClient_Pref", 0); // 0 - for private mode
        Intent authzIntent = getIntent();
        handleIntent(authzIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ss != null) {
            ss.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ss != null) {
            ss.resume();
        }
    }
}
