package my.bririlia.digitalid;

import android.content.Intent;
import android.os.Bundle;

import com.obrarel.e_verification_sdk.ekyc.FaceVerify;

import org.json.JSONObject;

import app.ekyc.BaseActivity;
import callback.EkycCallback;
import core.AppConstants;
import ekycsdk.EkycClient;
import my.bririlia.signetclient.LayoutIds;
import util.SdkConfig;

/**
 * Runs the e-verification FaceVerify (liveness method) for the name and IC it is given, in a
 * session opened on the eKYC server RevocationActivity uses. The result JSON comes back in the
 * "data" extra with RESULT_OK; an error comes back as its code with RESULT_CANCELED, and a
 * cancelled check as 419.
 */
public class EverificationActivity extends BaseActivity {

    private static final int FACE_VERIFY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_blank);
        if (savedInstanceState != null) return;

        new EkycClient().initialize(this, "YOUR_EKYC_API_TOKEN", "https://wiseconsole-saas.obrarel.tech/");
        EkycClient.prepare(new EkycCallback() {
            @Override
            public void onSuccess(Object json) {
                Intent verify = new Intent(EverificationActivity.this, FaceVerify.class);
                verify.putExtra("NAME", getIntent().getStringExtra("name"));
                verify.putExtra("IC_NUMBER", getIntent().getStringExtra("ic"));
                verify.putExtra("FV_SESSION_ID", SdkConfig.apiClient.getSessionId());
                verify.putExtra("FACE_VERIFY_METHOD", AppConstants.LIVENESS_METHOD);
                verify.putExtra("LANGUAGE_CODE", "BM");
                startActivityForResult(verify, FACE_VERIFY);
            }

            @Override
            public void onError(String error) {
                returnResult(error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FACE_VERIFY) return;

        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED, new Intent().putExtra("data", "419"));
            finish();
        } else {
            returnResult(AppConstants.getResult());
        }
    }

    /** The JSON as the result, or its error code when its status is "error" (427 when unreadable). */
    private void returnResult(String json) {
        Intent result = new Intent();
        try {
            JSONObject res = new JSONObject(json);
            if ("error".equals(res.optString("status"))) setResult(RESULT_CANCELED, result.putExtra("data", res.optString("code", "427")));
            else setResult(RESULT_OK, result.putExtra("data", json));
        } catch (Exception e) {
            setResult(RESULT_CANCELED, result.putExtra("data", "427"));
        }
        finish();
    }
}
