/*
 * Shows the tips layout and finishes with RESULT_OK when its button is pressed. Leaving any other
 * way, such as with Back, keeps the default result, RESULT_CANCELED.
 */
package my.bririlia.digitalid;

import android.os.Bundle;

import app.ekyc.BaseActivity;

import my.bririlia.signetclient.IdRes;
import my.bririlia.signetclient.LayoutIds;

/** Shows the eKYC tips; going on returns RESULT_OK. */
public class EKYCTipsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_ekyc_tips);

        findViewById(IdRes.tips_button).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
