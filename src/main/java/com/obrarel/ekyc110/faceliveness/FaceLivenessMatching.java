/*
 * Records a short face video after a start countdown and sends it to the server for a combined
 * liveness and face-matching check. onCreate checks the session and the camera permission, then
 * startCamera builds the camera listener, the views and two timers. Pressing start runs
 * startTimer, whose finish starts a video snapshot. Recording start runs countdownTimer, and the
 * finished video goes through onRecordingFinished, which resets the UI and calls submitRecording.
 * On success the reply is stored in matchingResult and livenessResult, and reportResult returns
 * both as one JSON string. The countdown counters are shared between the timers and resetUi.
 */
package com.obrarel.ekyc110.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;

import java.io.File;

import app.base.BaseLocationActivity;
import callback.ApiCallback;
import util.SdkConfig;
import resources.Ids;
import resources.Integers;
import resources.Layouts;
import resources.Strings;

public class FaceLivenessMatching extends BaseLocationActivity {
    protected CameraView cameraView;
    Button startButton;
    ImageView backButton;
    /**
     * Both timers are created in startCamera, so they exist only once the camera has been set up.
     */
    CountDownTimer startTimer, countdownTimer;
    ProgressBar progressBar;
    /**
     * Read from the EXPORT_FACE intent extra, default false, and passed on to
     * checkLivenessMatching.
     */
    boolean exportFace;

    TextView statusText, recordingHintText, countdownText;
    RelativeLayout overlayLayout;
    int recordDurationSeconds;
    /**
     * startDelaySeconds is the wait before the camera call. recordDurationSeconds comes from resources
     * and goes to that call. countdownSeconds drives the on-screen countdown. Each remaining
     * counter starts at its full value and is reset in its timer's onFinish.
     */
    int startDelaySeconds = 3;
    int countdownSeconds = 5;
    /**
     * Initialised from the fields above, so changing startDelaySeconds or countdownSeconds also
     * changes where the counters start.
     */
    int remainingStartSeconds = startDelaySeconds;
    int remainingCountdownSeconds = countdownSeconds;

    /**
     * Requested with request code 10, which onRequestPermissionsResult must match.
     */
    private final String[] requiredPermissions = new String[] {
            Manifest.permission.CAMERA
    };

    String matchingResult, livenessResult;

    private String cameraFacing = "FRONT";

    /**
     * Both values are inserted with %s without quoting, so each must already be JSON text for the
     * output to form a JSON object.
     */
    void reportResult() {
        finishWithSuccess(String.format(
                "{\"matchingResult\": %s, \"livenessResult\": %s}",
                this.matchingResult,
                this.livenessResult));
    }

    private void submitRecording(VideoResult result) {
        if (!SdkConfig.apiClient.isSessionValid()) {
            finishWithError(getResources().getString(Strings.invalidSession));
            return;
        }
        showProgressSafely("", getString(Strings.livenessProgress));
        ApiCallback cb = new ApiCallback() {
            @Override
            public void onSuccess(Object res) {
                dismissProgress();
                matchingResult = (String) res;
                // livenessResult is the same reply passed to SdkConfig.withVideoPath with the key
                // videoPath and the recording's absolute path.
                livenessResult = SdkConfig.withVideoPath(matchingResult,
                        "videoPath", result.getFile().getAbsolutePath());
                reportResult();
            }

            @Override
            public void onError(Exception e) {
                dismissProgress();
                finishWithError(e.getMessage());
            }
        };
        try {
            SdkConfig.apiClient.checkLivenessMatching(result.getFile(),
                            exportFace,
                            this.buildDeviceInfo())
                    .setCallback(cb)
                    .execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    private void onStartClicked(View v) {
        progressBar.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        // Hiding the start button keeps the user from starting a second countdown while this one
        // runs; resetUi shows it again after the recording.
        startTimer.start();
    }

    private void onBackClicked(View v) {
        finishCancelled();
    }

    protected void onRecordingFinished(VideoResult result) {
        // The UI is reset before the upload starts, which also restores remainingStartSeconds for
        // any later start.
        resetUi();
        submitRecording(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class has already ended the screen when the SDK is not initialised.
        if (isFinishing()) return;
        setContentView(Layouts.faceLivenessMatching);
        rootView = findViewById(Ids.cameraRoot);

        if (!SdkConfig.apiClient.isSessionValid()) {
            finishWithError("Invalid session");
            return;
        }

        Intent i = getIntent();
        exportFace = i.getBooleanExtra("EXPORT_FACE", false);
        // May be null when the extra is absent; it is passed as is to parseCameraFacing in
        // startCamera.
        cameraFacing = i.getStringExtra("CAMERA_FACING");
        // With permission already granted the camera starts at once; otherwise startCamera runs
        // from onRequestPermissionsResult after the user answers.
        if (SdkConfig.hasPermissions(context, requiredPermissions)) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions,
                    10);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cameraView and both timers are set in the same startCamera call, so this check also
        // keeps the timer cancels from running when the camera never started.
        if (cameraView != null) {
            cameraView.destroy();
            startTimer.cancel();
            countdownTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks through hasPermissions instead of reading grantResults, so the decision follows
        // the current permission state.
        if (requestCode == 10) {
            try {
                if (SdkConfig.hasPermissions(context, requiredPermissions)) {
                    this.startCamera();
                } else {
                    finishWithError(
                            "Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                finishWithError("Failed getting permissions, please try again");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView != null) {
            cameraView.open();
        }
    }

    protected void startCamera() {
        // The value is in seconds and is turned into milliseconds for takeVideoSnapshot in the
        // start timer's onFinish.
        recordDurationSeconds = getResources().getInteger(Integers.recordDuration);
        cameraView = findViewById(Ids.cameraView);
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(parseCameraFacing(this.cameraFacing));
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                // The on-screen countdown begins only once recording has actually started, not
                // when the start timer ends.
                countdownTimer.start();
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                statusText.setText(Strings.videoTakenStatus);
                startButton.setActivated(false);
                super.onVideoTaken(result);
                recordingHintText.setVisibility(View.GONE);
                countdownText.setVisibility(View.GONE);
                // The hint and countdown are hidden before the video is handed on, so they are not
                // shown during the upload.
                onRecordingFinished(result);
            }

            @Override
            public void onPictureTaken(PictureResult frame) {
            }
        });
        progressBar = findViewById(Ids.progressBar);
        startButton = findViewById(Ids.captureButton);
        startButton.setVisibility(View.VISIBLE);
        startButton.setOnClickListener(this::onStartClicked);
        backButton = findViewById(Ids.backButton);
        backButton.setOnClickListener(this::onBackClicked);

        statusText = findViewById(Ids.statusText);
        statusText.setText(Strings.readyStatus);
        recordingHintText = findViewById(Ids.recordingHint);
        overlayLayout = findViewById(Ids.recordingOverlay);
        countdownText = findViewById(Ids.countdownText);

        // Runs startDelaySeconds * 1000 ms with one tick per second. Each tick shows
        // remainingStartSeconds and then decrements it, so the status counts down from 3.
        startTimer = new CountDownTimer(startDelaySeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                runOnUiThread(this::updateStatusCountdown);
                remainingStartSeconds--;
            }

            private void updateStatusCountdown() {
                statusText.setText(getResources().getString(Strings.startCountdown, remainingStartSeconds));
            }

            public void onFinish() {
                runOnUiThread(this::showRecordingUi);
                // Each attempt writes to video.mp4 in the app's external files directory, so a new
                // recording reuses the same path.
                cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"),
                        recordDurationSeconds * 1000);
                // Reset here so a later start counts down from the full delay again.
                remainingStartSeconds = startDelaySeconds;
            }

            private void showRecordingUi() {
                statusText.setVisibility(View.GONE);
                overlayLayout.setVisibility(View.VISIBLE);
                recordingHintText.setVisibility(View.VISIBLE);
            }
        };
        countdownTimer = new CountDownTimer(countdownSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // This timer is created on the main thread and runOnUiThread runs the action at
                // once there, so the counter is decremented before the check below. With a
                // countdown of 5, the first tick shows 4 and the second shows 3 and takes the
                // frame.
                runOnUiThread(this::updateCountdownText);
                // capture a frame when three seconds of recording remain
                if (remainingCountdownSeconds == 3) {
                    cameraView.takePictureSnapshot();
                }
            }

            private void updateCountdownText() {
                remainingCountdownSeconds--;
                countdownText.setText(
                        getResources().getString(Strings.recordingCountdown, remainingCountdownSeconds));
            }

            public void onFinish() {
                // Reset so the next recording starts its countdown at countdownSeconds again.
                remainingCountdownSeconds = countdownSeconds;
            }
        };
    }

    protected void resetUi() {
        // Sets the start count back to its full value and restores the start button and retry
        // status so another recording can begin.
        remainingStartSeconds = startDelaySeconds;
        startButton.setActivated(true);
        progressBar.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        statusText.setText(Strings.retryStatus);
    }

}
