/*
 * Previews the captured face and, on submit, checks the session, shows progress and sends
 * SdkConfig.capturedFace with the device info to the server for matching. The callback ends the
 * screen with the server's reply string or with the error message. An exception while building or
 * starting the request also ends it with an error.
 */
package com.obrarel.ekyc110.facetrack;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import app.base.BaseLocationActivity;
import callback.ApiCallback;
import util.SdkConfig;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

/**
 * Shows the photo held in SdkConfig.capturedFace. Submit sends it for matching; discard clears it.
 */
public class FaceMatchDisplay extends BaseLocationActivity {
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
        // Clearing the shared bitmap drops the photo, and the cancelled result carries no ERROR
        // status, so FaceMatch stays open for another capture.
        SdkConfig.capturedFace = null;
        setResult(RESULT_CANCELED);
        finish();
    }

    public void initViews() {
        setSupportActionBar(findViewById(Ids.toolbar));
        setTitle(Strings.previewTitle);
        pictureView = findViewById(Ids.pictureView);
        // Reads the shared bitmap that FaceMatch stored before opening this screen.
        pictureView.setImageBitmap(SdkConfig.capturedFace);
        discardButton = findViewById(Ids.cancelButton);
        discardButton.setOnClickListener(this::onDiscardClicked);
        submitButton = findViewById(Ids.submitButton);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }

    public void submitPicture() {
        if (!SdkConfig.apiClient.isSessionValid()) {
            finishWithError(getResources().getString(Strings.invalidSession));
            return;
        }
        showProgressSafely("", getString(Strings.matchingProgress));
        ApiCallback cb = new ApiCallback() {
            @Override
            public void onSuccess(Object res) {
                dismissProgress();
                // The reply string is passed unchanged to finishWithSuccess.
                finishWithSuccess((String) res);
            }

            @Override
            public void onError(Exception e) {
                dismissProgress();
                finishWithError(e.getMessage());
            }
        };
        try {
            SdkConfig.apiClient.matchFace(SdkConfig.capturedFace, this.buildDeviceInfo())
            .setCallback(cb)
            .execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }
}
