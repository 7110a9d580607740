/*
 * Plays back a recorded liveness video held in a static field and, on submit, sends its file for a
 * liveness check and ends the screen with the server's reply. The recording is handed over through
 * setRecordedResult before the screen starts. initViews reads it, wires the video player and
 * buttons, and closes the screen at once when nothing was set. Playback starts from a tap on the
 * video or on the play overlay, and the overlay comes back when playback ends. Submitting checks
 * the session, shows progress, and a callback finishes with success or with the error message.
 */
package com.obrarel.ekyc110.faceliveness;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.otaliastudios.cameraview.VideoResult;

import app.base.BaseLocationActivity;
import callback.ApiCallback;
import util.SdkConfig;
import resources.Ids;
import resources.Layouts;
import resources.Strings;

public class FaceLivenessDisplay extends BaseLocationActivity {
    /**
     * Static so the recording outlives a single activity instance; onDestroy clears it only when
     * the activity is really going away.
     */
    private static VideoResult recordedResult;
    private VideoView videoView;
    String livenessResult;
    RelativeLayout playOverlay;
    Button cancelButton, submitButton;

    /**
     * Starts only when not already playing, so extra taps during playback have no effect.
     */
    void playVideo() {
        if (!videoView.isPlaying())
            videoView.start();
    }

    @Override
    public void onBackPressed() {
        createMessageDialog("Exit",
                        "Do you want to exit the process?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onExitConfirmed(dialog, which))
                .setNegativeButton(android.R.string.no, null)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.faceLivenessDisplay);
        rootView = findViewById(Ids.livenessDisplayRoot);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On a configuration change the activity is rebuilt and the new instance still needs the
        // recording, so it is kept; in every other case it is dropped here.
        if (!isChangingConfigurations()) {
            recordedResult = null;
        }
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finishCancelled();
    }

    private void submitVideo() {
        if (!SdkConfig.apiClient.isSessionValid()) {
            finishWithError(getResources().getString(Strings.invalidSession));
            return;
        }
        showProgressSafely("", getString(Strings.livenessProgress));
        ApiCallback cb = new ApiCallback() {
            @Override
            public void onSuccess(Object res) {
                dismissProgress();
                // The recording is read again here so its absolute file path can be passed with
                // the key videoPath and the server's reply string to SdkConfig.withVideoPath
                // before finishing.
                livenessResult = SdkConfig.withVideoPath((String) res,
                        "videoPath", getRecordedResult().getFile().getAbsolutePath());
                finishWithSuccess(livenessResult);
            }

            @Override
            public void onError(Exception e) {
                dismissProgress();
                finishWithError(e.getMessage());
            }
        };
        try {
            SdkConfig.apiClient.checkLiveness(recordedResult.getFile(), this.buildDeviceInfo())
                    .setCallback(cb)
                    .execute();
        } catch (Exception e) {
            finishWithError(e.getMessage());
        }
    }

    public void initViews() {
        setSupportActionBar(findViewById(Ids.toolbar));
        setTitle(Strings.previewTitle);
        VideoResult r = getRecordedResult();
        // Without a recording there is nothing to preview, so the screen closes before any view is
        // wired.
        if (r == null) {
            finish();
            return;
        }
        videoView = findViewById(Ids.videoView);
        videoView.setOnClickListener(this::onVideoClicked);
        videoView.setVideoURI(Uri.fromFile(r.getFile()));
        // r is captured by the lambda, so the prepared handler works with the same recording whose
        // file was loaded.
        videoView.setOnPreparedListener((mp) -> onVideoPrepared(r, mp));
        videoView.setOnCompletionListener((mp) -> onVideoCompleted(mp));
        cancelButton = findViewById(Ids.cancelButton);
        cancelButton.setOnClickListener(this::onCancelClicked);
        submitButton = findViewById(Ids.submitButton);
        submitButton.setOnClickListener(this::onSubmitClicked);
        playOverlay = findViewById(Ids.playOverlay);
        playOverlay.setOnClickListener(this::onPlayClicked);
    }

    private void onVideoClicked(View v) {
        playVideo();
    }

    private void onVideoPrepared(VideoResult r, MediaPlayer mp) {
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        float fullWidth = mp.getVideoWidth();
        float fullHeight = mp.getVideoHeight();
        // Keeps the video's aspect ratio at the view's current width. For example, a 720x1280
        // video in a 1080-pixel-wide view gives 1080 * (1280 / 720) = 1920 pixels high. The
        // division is done in float, so a ratio below one does not truncate to zero.
        params.height = (int) (videoView.getWidth() * (fullHeight / fullWidth));
        videoView.setLayoutParams(params);
        if (r.isSnapshot()) {
            String dim = "The video full size is " + fullWidth + "x" + fullHeight;
        }
    }

    private void onVideoCompleted(MediaPlayer mp) {
        playOverlay.setVisibility(View.VISIBLE);
    }

    private void onCancelClicked(View v) {
        cancelAndFinish();
    }

    private void onSubmitClicked(View v) {
        submitVideo();
    }

    private void onPlayClicked(View v) {
        // Hiding the overlay first uncovers the video; onVideoCompleted shows it again when
        // playback ends.
        playOverlay.setVisibility(View.GONE);
        playVideo();
    }

    static VideoResult getRecordedResult() {
        return recordedResult;
    }

    public static void setRecordedResult(VideoResult recordedResult) {
        FaceLivenessDisplay.recordedResult = recordedResult;
    }

    public void cancelAndFinish() {
        // Returns RESULT_CANCELED directly, while the back-press path asks for confirmation and
        // then goes through finishCancelled.
        setResult(RESULT_CANCELED);
        finish();
    }
}
