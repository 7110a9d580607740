package com.obrarel.ekyc110.facetrack;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import base.BaseActivity;
import callback.ResultCallback;
import common.EkycState;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

/**
 * Shows the photo held in EkycState.capturedFace. Submit sends it for matching; discard clears it.
 */
public class FaceMatchDisplay extends BaseActivity {
    Button discardButton, submitButton;
    ImageView pictureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.faceMatchDisplay);
        rootView = findViewById(Ids.matchDisplayRoot);
        initViews();
    }

    private void onDiscardClicked(View v) {
        discardAndFinish();
    }

    private void onSubmitClicked(View v) {
        submitPicture();
    }

    public void discardAndFinish() {
        // Clearing the shared photo keeps a discarded capture from being shown or sent later.
        // RESULT_CANCELED without an error extra leaves FaceMatch open for a retake.
        EkycState.capturedFace = null;
        setResult(RESULT_CANCELED);
        finish();
    }

    public void initViews() {
        setSupportActionBar(findViewById(Ids.toolbar));
        setTitle(Strings.previewTitle);
        pictureView = findViewById(Ids.pictureView);
        pictureView.setImageBitmap(EkycState.capturedFace);
        discardButton = findViewById(Ids.cancelButton);
        discardButton.setOnClickListener(this::onDiscardClicked);
        submitButton = findViewById(Ids.submitButton);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    public void submitPicture() {
        if (!EkycState.client.isSessionValid()) {
            returnError(getResources().getString(Strings.invalidSession));
        }
        String name = "";
        showProgress(name, getString(Strings.matchingProgress));
        ResultCallback cb = new ResultCallback() {
            @Override
            public void onSuccess(Object res) {
                hideProgress();
                // The server response is returned unchanged.
                returnResult((String) res);
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
                returnError(e.getMessage());
            }
        };
        try {
            // Reads the shared photo at submit time, so FaceMatch must set it before opening this
            // screen.
            EkycState.client.matchFace(EkycState.capturedFace, this.getConfig())
            .setCallback(cb)
            .execute();
        } catch (Exception e) {
            returnError(e.getMessage());
        }
    }
}
