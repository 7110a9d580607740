/*
 * Checks a store-certificate request and, once confirmed, signs a reply for the calling app.
 * onCreate rejects the request unless the action is EXECUTE_STORECERT, the client status is 1, the
 * caller's app certificate verifies or the caller is this package, and the CMS in "data" verifies.
 * It then splits the signed content and checks its name, package and digest against stored
 * preferences. If a password is already stored, execute runs at once; otherwise a PIN screen
 * enables the confirm button once text is entered. execute matches the user certificate, saves it
 * and a proxy certificate, then returns a CMS-signed response. Light and rotation sensor readings
 * feed the nonce used for the proxy certificate.
 */
package my.bririlia.signetclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputLayout;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import app.ekyc.BaseActivity;
import my.bririlia.signet.SignetClient;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class ExecuteStoreCert extends BaseActivity implements SensorEventListener {

    private EditText passw;
    private TextInputLayout passl;
    private Button yesbt;
    /**
     * appcert comes from ClientKeyUtils for the caller package and goes into the response
     * encoding; usercert is the intent's "usercert" extra, later saved as "clientCert".
     */
    private String appcert = "", usercert = "";
    private String pemUserCert = "";
    /**
     * These fields are filled from the verified request in onCreate and reused by execute to build
     * the signed reply.
     */
    private String encoded_signeddata = "";
    private String requestCertNo = "";
    private String requestAction = "";
    private String origMessageDigest = "";
    private SharedPreferences displayPref;
    private boolean isPassToggle = false;
    /**
     * Normalized signer certificate of the incoming CMS, echoed in Base64 as the fourth field of
     * the reply data.
     */
    private String signerKey = "";

    //Sensor - for nonce
    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    private Sensor mRotationVector;
    /**
     * The light reading is stored in x and the rotation vector in y, z and w. They stay 0 until
     * the first sensor event and are used only in generateNonce.
     */
    private float x = 0;
    private float y = 0;
    private float z = 0;
    private float w = 0;
    private ImageView app_icon;

    static {
        // Registers the Spongy Castle provider once, when the class is loaded.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Concatenates the four readings and the millisecond time, then returns the SHA-256 digest in
     * Base64 without wrapping. If SHA-256 is unavailable, it returns the bare timestamp.
     */
    private String generateNonce() {
        String str_date = Long.toString(System.currentTimeMillis()); //create current time
        String app_nounce = x + "" + y + "" + z + "" + w + "" + str_date; //concat with sensor readings
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");//use SHA-256
            messageDigest.update(app_nounce.getBytes());
            // Convert the digest to a Base64 string
            return Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException nsae) {
            // fall back to the timestamp
        }
        return str_date;
    }

    /**
     * Runs after every text change, so the confirm button is enabled only while the field is
     * non-empty; a single space counts as input.
     */
    public void updateConfirmButton() {
        boolean isEnabled = false;
        if (!"".equals(passw.getText().toString()))
            isEnabled = true;
        yesbt.setEnabled(isEnabled);
    }

    /**
     * isPassToggle true means the password is shown. The field's transformation and end icon are
     * swapped, and the cursor is put back at the end.
     */
    private void togglePasswordVisibility(View view) {
        if (isPassToggle) {
            passw.setTransformationMethod(PasswordTransformationMethod.getInstance());
            passl.setEndIconDrawable(DrawableIds.ic_password_hidden);

        } else {
            passw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            passl.setEndIconDrawable(DrawableIds.ic_password_visible);
        }
        isPassToggle = !isPassToggle;
        passw.setSelection(passw.getText().length());
    }

    /**
     * Ends the activity as cancelled, with the error code as the "data" extra.
     */
    private void returnError(String error_code) {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        data.putExtra("data", error_code);
        finish();
    }

    /**
     * Reports 419, the same code the caller treats as a user cancel.
     */
    public void cancel(View view) {
        returnError(Integer.toString(419)); // cancel
    }

    /**
     * Only a non-null result is stored, as normalized PEM under "proxyCert". If generation fails,
     * any earlier proxy certificate stays and execute carries on.
     */
    protected void storeProxyCert(String usercert, String pin, String nonce, String unique_ID) {

        String proxyCert = SignetClient.generateProxyCertificate(this, nonce, usercert, pin, unique_ID);

        if (proxyCert != null) {
            SharedPreferences.Editor edit = displayPref.edit();
            edit.putString("proxyCert", CertUtils.normalizePem(proxyCert.trim()));
            edit.apply();
        }
    }

    /**
     * view is null when onCreate calls this with a stored password; then there is no keyboard to
     * hide.
     */
    public void execute(View view) {

        String pin = "";

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // A stored password takes priority over whatever is typed.
        if (displayPref.contains("password")) {
            pin = displayPref.getString("password", "");
        } else
            pin = passw.getText().toString();

        String enc_name = displayPref.getString("name", "");
        String enc_ic = displayPref.getString("ic", "");
        String unique_ID = MessageUtils.getDeviceSecret(this);

        String name = new String(Base64.decode(enc_name, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        String ic = new String(Base64.decode(enc_ic, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));

        // Credentials verification
        int signetStatus = SignetClient.matchCertificate(this, pemUserCert, name, ic, pin, unique_ID, false);

        // Only status 1 continues; any other result from matchCertificate ends with 422.
        if (signetStatus == 1) { //All verifications ok.

            // This must be saved before signPayload, which reads the signing certificate back from
            // "clientCert".
            SharedPreferences.Editor edit = displayPref.edit();
            edit.putString("clientCert", usercert.trim());
            edit.apply();

            String nonce = generateNonce();

            //Generate and store the proxy certificate
            storeProxyCert(pemUserCert, pin, nonce, unique_ID);

            // Reply payload with five dot-separated fields: request signed data, expected digest,
            // certificate number, Base64 signer key and Base64 of "1000".
            String data = encoded_signeddata + "." + origMessageDigest + "." + requestCertNo + "." + Base64.encodeToString(signerKey.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." + Base64.encodeToString("1000".getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

            byte[] pkcs7 = signPayload(data, pin);

            // A failure while encoding the signed payload or building the response ends with 427
            // instead of a result.
            try {

                String responseData = CertUtils.encodeSignedPayload(pkcs7, appcert, requestCertNo);
                String response = MessageUtils.buildSignedResponse(this, "1", "3", requestCertNo, responseData);

                //Pass the result to caller
                Intent store = new Intent();
                setResult(RESULT_OK, store);
                store.putExtra("data", response);
                finish();

            } catch (Exception e) {
                returnError(Integer.toString(427)); //internal error
            }

        } else {
            returnError(Integer.toString(422)); //certificate match failed
        }

    }

    /**
     * Wraps the stored certificate as PEM at 64 characters per line and signs the bytes as CMS
     * with the PIN and device secret.
     */
    protected byte[] signPayload(String data, String pin) {

        String scerts = displayPref.getString("clientCert", "");
        String uid = MessageUtils.getDeviceSecret(getApplicationContext());
        String format_Certchain = "-----BEGIN CERTIFICATE-----\n" + CertUtils.wrapLines(scerts, 64) + "-----END CERTIFICATE-----";
        return SignetClient.signCMS(this, data.getBytes(), pin, format_Certchain, null, uid, false);
    }

    /**
     * Back is ignored, so the activity ends only through confirm, cancel or an error result.
     */
    @Override
    public void onBackPressed() {
        //Do nothing, user needs to confirm or cancel, any other operation will not be allowed
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayPref = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        mRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        SignetClient.writePackagePath(this, this);
        getFilesDir();

        Intent queryIntent = getIntent();
        String clientAction = queryIntent.getAction();

        //Only the store-cert action is accepted
        if (!"signetclient.intent.action.EXECUTE_STORECERT".equals(clientAction)) {
            returnError(Integer.toString(402)); // reject
            return;
        }

        // The status must be 1, or the request ends with 424 before the caller is checked.
        int status = SignetClient.getStatus();

        if (status != 1) {
            returnError(Integer.toString(424));
            return;
        }

        String callingPackage = getCallingPackage();
        String encSign = queryIntent.getStringExtra("data");
        usercert = queryIntent.getStringExtra("usercert");
        String callerCert = queryIntent.getStringExtra("appcert");
        //Verify caller cert
        CertVerifier cv = new CertVerifier(this);

        // The caller is accepted if its app certificate verifies for its package against the
        // bundled CA, or if it is this app's own package.
        if (!cv.verify(callerCert, callingPackage, "app_trustedca.pem") && !"my.bririlia.signetclient".equals(callingPackage)) {
            returnError(Integer.toString(403));
            return;
        }

        //Strip white space before decoding the URL-safe Base64 payload
        CMS_Output verif_result = SignetClient.verifyCMS(this, Base64.decode(encSign.replaceAll("\\s+", ""), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), CertUtils.readAsset(this, "signetclient_trustedca.pem"));

        // Null or empty signed content ends the activity, using the verifier's status as the error
        // code.
        if (verif_result.signedData == null || verif_result.signedData.length == 0) {
            returnError(Integer.toString(verif_result.status));
            return;
        }

        String signedData = new String(verif_result.signedData);
        signerKey = new String(verif_result.signerCert);
        signerKey = CertUtils.normalizeCert(signerKey);

        // split drops trailing empty strings, so "a.b.c.d." gives four parts and ends with 401.
        String[] data = signedData.split("\\."); //<signeddata>.<requestCertNo>.<digest>.<name>.<package>

        if (data.length != 5) {
            returnError(Integer.toString(401));//Incomplete request
            return;
        }

        encoded_signeddata = data[0];
        requestCertNo = data[1];
        String receivedDigest = data[2];
        String wrapperName = data[3];
        String wrapperPackage = data[4];

        // Both values are looked up under the calling package, so a request checks only against
        // what was stored for that same caller.
        appcert = ClientKeyUtils.getAppKey(this, callingPackage);
        origMessageDigest = ClientKeyUtils.getExpectedHash(this, callingPackage);

        //Stored name & calling package must be same with those in the wrapped original message

        if (!wrapperName.equals(displayPref.getString("name", "")) || !wrapperPackage.equals(Base64.encodeToString(callingPackage.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP))) {
            // The name must equal the stored Base64 name exactly, and the package field must equal
            // the caller's package in URL-safe Base64 without padding; otherwise 428.
            returnError(Integer.toString(428));
            return;
        }

        //digest must be same as origMessageDigest
        if (!receivedDigest.trim().equals(origMessageDigest.trim())) {
            // The digests are compared after trimming, so surrounding whitespace does not cause a
            // mismatch; any other difference gives 406.
            returnError(Integer.toString(406));
            return;
        }

        // This PEM form is what matchCertificate and the proxy certificate use; the raw usercert
        // is what gets stored.
        pemUserCert = "-----BEGIN CERTIFICATE-----\n" + CertUtils.wrapLines(usercert, 64) + "-----END CERTIFICATE-----";

        SharedPreferences pref = getSharedPreferences("SignetClient_Pref", MODE_PRIVATE);
        // With no stored password the PIN screen is shown; otherwise execute runs inside onCreate.
        if (!pref.contains("password")) {
            setContentView(LayoutIds.activity_execute_storecert);

            //Set app icon using user cert
            String certno = CertUtils.iconKeyFor(usercert);

            // The icon is chosen by the key CertUtils derives from the user certificate.
            app_icon = findViewById(IdRes.app_icon);
            showAppIcon(certno);

            yesbt = findViewById(IdRes.yes_button);
            yesbt.setEnabled(false);
            passw = findViewById(IdRes.password_input);
            passl = findViewById(IdRes.password_layout);

            passl.setEndIconOnClickListener(view -> togglePasswordVisibility(view));

            passw.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateConfirmButton();
                }
            });
        } else {
            //Partial execute, if user pass available, just use the existing pass. No GUI.
            setContentView(LayoutIds.activity_blank);//plain layout as a container
            // This runs before onResume registers the sensors, so the nonce is built from the zero
            // readings and the time.
            execute(null);
        }
    }

    /**
     * Searches cert_numbers in order, and the matching index picks the icon at the same position
     * in cert_icons. With no match, or a -1 lookup, resId stays non-positive and the icon view is
     * left unchanged.
     */
    private void showAppIcon(String certno) {

        TypedArray icons = getResources().obtainTypedArray(ArrayIds.cert_icons);
        String[] certNumbers = getResources().getStringArray(ArrayIds.cert_numbers);
        int resId = -1, i = 0;

        for (String s : certNumbers) {
            if (certno.equals(s)) {
                resId = icons.getResourceId(i, -1);
                break;
            }
            i++;
        }

        if (resId > 0) { //Asset with this ID exist
            app_icon.setVisibility(View.VISIBLE);
            app_icon.setImageResource(resId);
        }

        // The TypedArray is recycled on every path, since the loop only breaks and never returns.
        icons.recycle();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int rate) {}

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners are registered in onResume and removed here, so readings change only while the
        // activity is in the foreground.
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mRotationVector, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor mySensor = event.sensor;

        if (mySensor.getType() == Sensor.TYPE_LIGHT) {
            x = event.values[0];

        } else if (mySensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            y = event.values[0];
            z = event.values[1];
            w = event.values[2];

        } else {
            // Only the light and rotation sensors are registered; an event from any other type
            // ends the request with 418.
            returnError(Integer.toString(418));
        }
    }
}
