/*
 * Captures a front-camera photo of the user's face, processes it, and passes it through
 * SdkConfig.capturedFace to FaceMatchDisplay, which sends it for matching. The flow runs from the
 * capture button through takePicture to onPictureResult and then onPictureTaken, which stores the
 * bitmap and opens the display screen with request code 4899. onActivityResult forwards a
 * successful result to this screen's caller and turns a reported ERROR status into an error
 * finish.
 */
package com.obrarel.ekyc110.facetrack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;

import java.util.Objects;

import base.BaseCameraActivity;
import util.SdkConfig;
import common.ImageProcessor;
import resources.Ids;
import resources.Layouts;

public class FaceMatch extends BaseCameraActivity {
    Button captureButton;
    TextView messageText;

    boolean waitingForResult = false;

    private void onPictureTaken(Bitmap bitmap) {
        // The processed bitmap is shared through SdkConfig.capturedFace; FaceMatchDisplay reads it
        // from there, not from the intent.
        SdkConfig.capturedFace = new ImageProcessor().process(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), bitmap);
        openDisplayActivity();
        dismissProgress();
    }

    private void onCaptureClicked(View v) {
        takePicture();
    }

    void initViews() {
        messageText = findViewById(Ids.messageText);
        captureButton = findViewById(Ids.captureButton);
        captureButton.setOnClickListener(this::onCaptureClicked);
    }

    public void openDisplayActivity() {
        waitingForResult = true;
        // 4899 must match the request code checked in onActivityResult.
        startActivityForResult(new Intent(this, FaceMatchDisplay.class), 4899);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4899) {
            if (resultCode == Activity.RESULT_OK) {
                // The display screen's result Intent is passed unchanged to this screen's caller.
                setResult(RESULT_OK, data);
                finish();
            } else if (data != null &&
                    data.hasExtra("STATUS") &&
                    data.hasExtra("MESSAGE") && Objects.equals(data.getStringExtra("STATUS"), "ERROR")) {
                finishWithError(data.getStringExtra("MESSAGE"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class has already ended the screen when the SDK is not initialised.
        if (isFinishing()) return;
        setContentView(Layouts.faceMatch);
        rootView = findViewById(Ids.cameraRoot);
        // cameraView is assigned before setupCamera and setFacing, which both use it.
        cameraView = findViewById(Ids.cameraView);

        if (!SdkConfig.apiClient.isSessionValid()) {
            finishWithError("Invalid session");
            return;
        }


        setupCamera();

        cameraView.setFacing(Facing.FRONT);
        initViews();
    }

    @Override
    public void onPictureResult(PictureResult result) {
        // The bitmap is decoded asynchronously, and onPictureTaken runs once it is ready.
        result.toBitmap(this::onPictureTaken);
    }
}
