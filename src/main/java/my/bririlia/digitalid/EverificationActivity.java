package my.bririlia.digitalid;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.UUID;

import app.ekyc.BaseActivity;
import core.AppConstants;
import my.bririlia.signetclient.LayoutIds;

/**
 * Runs the e-verification FaceVerify (liveness method) for the name and IC it is given. The
 * result JSON comes back in the "data" extra with RESULT_OK; an error comes back as its code with
 * RESULT_CANCELED, and a cancelled check as 419.
 */
public class EverificationActivity extends BaseActivity {

    private static final int FACE_VERIFY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_blank);
        if (savedInstanceState != null) return;

        Intent verify = new Intent().setClassName(this, "com.obrarel.e_verification_sdk.ekyc.FaceVerify");
        verify.putExtra("NAME", getIntent().getStringExtra("name"));
        verify.putExtra("IC_NUMBER", getIntent().getStringExtra("ic"));
        verify.putExtra("FV_SESSION_ID", UUID.randomUUID().toString());
        verify.putExtra("FACE_VERIFY_METHOD", AppConstants.LIVENESS_METHOD);
        startActivityForResult(verify, FACE_VERIFY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != FACE_VERIFY) return;

        Intent result = new Intent();
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED, result.putExtra("data", "419"));
        } else {
            String json = AppConstants.getResult();
            JSONObject error = null;
            try {
                JSONObject res = new JSONObject(json);
                if ("error".equals(res.optString("status"))) error = res;
            } catch (Exception e) {
                error = new JSONObject();
            }
            if (error == null) setResult(RESULT_OK, result.putExtra("data", json));
            else setResult(RESULT_CANCELED, result.putExtra("data", error.optString("code", "427")));
        }
        finish();
    }
}
