package com.obrarel.e_verification_sdk.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.exifinterface.media.ExifInterface;

import app.base.BaseLocationActivity;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import core.AppConstants;
import core.ResDrawable;
import core.ResId;
import core.ResLayout;
import core.ResString;

import callback.ApiCallback;

import util.BitmapHelper;
import util.SdkConfig;
import util.VideoConvertListener;
import util.VideoConverter;

import media.FrameEntry;

import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceLivenessMatchingAuto extends BaseLocationActivity {

    /**
     * Auto Face Liveness Detection Activity
     *
     * This activity performs real-time face detection using CameraView.
     * It detects a face, checks angle and position, collects the camera frames,
     * then sends verification data to the server API (liveness/extract features).
     */

    /*---------------------------------------------
     * General Settings
     *---------------------------------------------*/
    private final String[] requiredPermissions = new String[]{Manifest.permission.CAMERA};
    /**
     * Compared with AppConstants.LIVENESS_METHOD in onCreate and verifyFaceImage. A match selects
     * the liveness-video upload followed by feature-vector verification; any other value selects
     * feature extraction with the reference bitmap.
     */
    String verifyMethod;
    String userName;
    String icNumber;
    /**
     * Taken from data.featureVector of a liveness response whose livenessDetected is true, then
     * sent to verifyFeatureVector together with fvSessionId, userName and icNumber.
     */
    String featureVector;
    String fvSessionId;
    boolean exportFace;
    /**
     * onCreate overwrites this default with the CAMERA_FACING extra, which is null when the extra
     * is absent, before setupCamera passes it to parseCameraFacing.
     */
    private String cameraFacing = "FRONT";
    /**
     * Gates the debug strings and, in processFaceDetection, the drawing of the face box and both
     * guide rectangles onto a bitmap shown in previewImage.
     */
    boolean debugLogging = false;

    /*---------------------------------------------
     * Camera & Face Detection
     *---------------------------------------------*/
    CameraView cameraView;
    /**
     * Assigned by initFaceDetector at the end of setupCamera and awaited by detectFaces for each
     * processed frame.
     */
    d8.d_2 faceDetector;

    /**
     * Once stableFrameCount reaches this value on an in-position frame, onFrameAvailable marks
     * recordingDone, cancels the countdown and stops the video.
     */
    private int maxRecordFrames = 60;
    /**
     * Counts consecutive frames that pass the angle window while faceStabilized is set and also
     * end IN_POSITION. processFaceDetection zeroes it on any frame failing either test, and
     * onVideoTaken and the countdown compare it with 4.
     */
    private int stableFrameCount = 0;
    /**
     * Preset to true in onCreate when ACTIVATE_ACTIVE_LIVENESS is false. Otherwise it is set by
     * the first frame whose i(), g() and h() meet the size thresholds, and until then no frame
     * adds to stableFrameCount.
     */
    private boolean faceStabilized = false;

    /**
     * processFaceDetection requires i() to exceed the 0.3 minimum and both g() and h() to stay
     * below the 0.4 maximum before it sets faceStabilized.
     */
    private final Float maxFaceSizeThreshold = 0.4F;
    private final Float minFaceSizeThreshold = 0.3F;

    final int maxFaceSizeRatio = 3;
    int minFaceSizeRatio = 3;
    final int initialCount = 3;
    int remainingCount = 3;

    /**
     * Reference image decoded and EXIF-rotated by loadCapturedImage. It stays null when no
     * captured image path is set, and only the extractFeatures upload sends it.
     */
    Bitmap bitmap;
    /**
     * Rewritten as a side effect of every scaleWidth and scaleHeight call, so they hold the ratios
     * used for the latest frame.
     */
    float scaleX = 1f, scaleY = 1f;

    // Camera view dimensions (longer side is the height)
    int viewWidth = 0;
    int viewHeight = 0;

    // Original camera frame dimensions
    int frameWidth = 0;
    /**
     * Written from each frame's size before the processing guard in onFrameAvailable, so the scale
     * helpers use the newest frame size even when that frame's detection is skipped.
     */
    int frameHeight = 0;

    /**
     * True only while the last processed frame passed the angle window. onFrameAvailable needs it
     * together with IN_POSITION to record; with IN_POSITION alone it shows a head-direction hint
     * instead.
     */
    private boolean faceInRange;

    /*---------------------------------------------
     * Capture Session & Frame Handling
     *---------------------------------------------*/
    CountDownTimer stabilityTimer;

    /**
     * Read once in onCreate. A false value skips stabilization by presetting faceStabilized.
     */
    boolean activateActiveLiveness;

    List<Frame> frames = new ArrayList<Frame>();

    /*---------------------------------------------
     * Video processing
     *---------------------------------------------*/
    private boolean videoConverted = false;

    /*---------------------------------------------
     * Circle Frame UI
     *---------------------------------------------*/
    TextView statusText;
    TextView secondaryText;
    Button actionButton;
    RelativeLayout overlayLayout;
    ImageView indicatorImage;
    ImageView previewImage;

    /*---------------------------------------------
     * Captured Data Storage
     *---------------------------------------------*/
    VideoResult capturedVideo;

    /**
     * recording is set by startRecording and cleared at the frame limit or by resetCaptureSession.
     * captured is set only by an accepted video in onVideoTaken, and it makes onFrameAvailable and
     * startRecording ignore further calls.
     */
    Boolean recording = false;
    Boolean captured = false;

    /*---------------------------------------------
     * Middleware Integration
     *---------------------------------------------*/
    String videoResultJson;
    /**
     * Raw response string of the last successful upload call. videoResultJson is rebuilt from it
     * with the video path added.
     */
    String livenessResponse;


    /**
     * Frames collected for the video converter
     */
    private List<FrameEntry> capturedFrames = new ArrayList<>();

    /**
     * Turns capturedFrames into video_converted.mp4 in convertAndSendVideo and reports a result
     * string to its listener.
     */
    private VideoConverter videoConverter = new VideoConverter();

    /**
     * Hold the two responses that sendMergedResult combines. The matching has flag is set just
     * before each call, so the merge runs only once both have arrived.
     */
    private String faceResultJson = null;
    private String livenessResultJson = null;

    private boolean hasFaceResult = false;
    private boolean hasLivenessResult = false;

    /**
     * Posted to the UI thread after each failed position status in onFrameAvailable; it hides the
     * overlay and returns the indicator to its idle image.
     */
    private void resetIndicator() {
        overlayLayout.setVisibility(View.INVISIBLE);
        indicatorImage.setImageResource(ResDrawable.INDICATOR_IDLE);
    }

    private void hideOverlay() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    private void showProcessingMessage() {
        statusText.setText(ResString.PROCESSING_MESSAGE);
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the worker thread started by startVideoProcessing. The converter writes the
     * collected frames to video_converted.mp4 in the app's external files directory. Its listener
     * hands over to verifyFaceImage for any result string it reports, so a failed conversion still
     * uploads the recorded snapshot.
     */
    private void convertAndSendVideo(VideoResult result) {
        long videoStartTime = System.currentTimeMillis();

        if (convertVideo) {
            showProgressSafely("", getString(ResString.PROCESSING_VIDEO));
            String outputVideoPath = getExternalFilesDir(null).getPath() + "/video_converted.mp4";
            videoConverter.convert(capturedFrames, outputVideoPath, new VideoConvertListener() {
                @Override
                public void onConverted(String conversionResult) {
                    // videoConverted is true only for the exact result "success". Otherwise the
                    // upload uses the file from result.getFile().
                    videoConverted = conversionResult.equals("success");
                    dismissProgress();
                    conversionResult.equals("success");

                    long videoEndTime = System.currentTimeMillis();
                    long duration = videoEndTime - videoStartTime;

                    String elapsedLog = "Elapsed time: " + duration;
                    verifyFaceImage(result);
                }
            });
        }

    }

    private void showPrompt() {
        statusText.setText(ResString.NO_FACE);
    }

    /**
     * Entered from onVideoTaken after captured is set. The processing message is posted to the UI
     * thread, while conversion and upload run on a new thread, off the camera callback.
     */
    private void startVideoProcessing(VideoResult result) {
        if (captured) {
            // Show processing message
            runOnUiThread(() -> showProcessingMessage());

            // Proceed to convert & send
            new Thread(() -> convertAndSendVideo(result)).start();
        }
    }

    /**
     * processFaceDetection sets this to NORMAL for a frame inside the angle window, or to the side
     * that failed. onFrameAvailable maps it to a hint string when the status is IN_POSITION but
     * the angles are out of range.
     */
    private enum HeadDirection {
        NORMAL, UPWARD, DOWNWARD, LEFT, RIGHT
    }

    /**
     * Tests the edges in the order left, right, top, bottom and returns the code of the first edge
     * that lies strictly between the matching edges of outerRect, or 0 when none does. For outer
     * (50, 292, 1030, 2193) and an inner left of 480, the first test already returns 4, whatever
     * the other edges are.
     */
    private int getDirectionIndicator(Rect outerRect, Rect innerRect) {
        // Left edge of the inner rect lies within the outer rect horizontally
        if ((innerRect.left > outerRect.left && innerRect.left < outerRect.right)) {
            return 4;
        } else if (innerRect.right > outerRect.left && innerRect.right < outerRect.right) {
            // Right edge lies within the outer rect horizontally
            return 6;
        } else if (innerRect.top > outerRect.top && innerRect.top < outerRect.bottom) {
            // Top edge lies within the outer rect vertically
            return 8;
        } else if (innerRect.bottom > outerRect.top && innerRect.bottom < outerRect.bottom) {
            // Bottom edge lies within the outer rect vertically
            return 2;
        } else {
            // No conclusive direction
            return 0;
        }
    }

    private enum FaceStatus {
        NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL, NOT_IN_CENTER, IN_POSITION_LEFT, IN_POSITION_RIGHT, IN_POSITION_UP, IN_POSITION_DOWN
    }

    /**
     * Stops only a running video snapshot. CameraView then delivers the result to onVideoTaken,
     * which keeps or discards it based on stableFrameCount.
     */
    void stopCamera() {
        if (cameraView.isTakingVideo()) {
            cameraView.stopVideo();
        }
    }

    /**
     * Clearing timerStarted lets the next in-position, in-range frame start a fresh three-second
     * countdown.
     */
    private void cancelTimer() {
        stabilityTimer.cancel();
        timerStarted = false;
    }

    /**
     * Upload the recorded video (and the reference face image) to the verification server.
     */
    private void verifyFaceImage(final VideoResult result) {

        ApiCallback extractFeatureCallback;
        ApiCallback faceLivenessCallback;
        ApiCallback verifyResultCallback;

        // Checked here as well as in onCreate; an invalid session ends the screen before anything
        // is uploaded.
        if (!SdkConfig.apiClient.isSessionValid()) {
            finishWithError(getResources().getString(ResString.SESSION_ERROR));
            return;
        }

        showProgressSafely("", getString(ResString.UPLOADING));
        // The recorded snapshot is the default upload. The converted file replaces it only when
        // conversion is enabled and onConverted reported exactly success.
        File video = result.getFile();
        if (convertVideo) {
            if (videoConverted) {
                video = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
            }
        }

        // Feature-extraction path: the chosen video path is added to the response, which
        // finishWithResult returns wrapped as {"faceResult": ...} with no further request.
        extractFeatureCallback = new ApiCallback() {
            @Override
            public void onSuccess(Object res) {
                dismissProgress();
                livenessResponse = (String) res;

                File videoFile = result.getFile();
                if (convertVideo) {
                    if (videoConverted) {
                        videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                    }
                }
                videoResultJson = SdkConfig.withVideoPath(livenessResponse, "videoPath", videoFile.getAbsolutePath());
                finishWithResult();

            }

            @Override
            public void onError(final Exception ex) {
                dismissProgress();
                finishWithError(ex.getMessage());
            }
        };

        ApiCallback dummyCallBack = new ApiCallback() {
            @Override
            public void onSuccess(Object res) {
                String data = "Callback UserInfo" + res;
            }

            @Override
            public void onError(final Exception ex) {
                String data ="Error UserInfo"+ ex.getMessage();
            }
        };

        // Second step of the liveness path. Its response completes the pair that sendMergedResult
        // waits for, while an error ends the screen.
        verifyResultCallback = new ApiCallback() {

            @Override
            public void onSuccess(Object res) {
                String data =  "Middleware Callback: " + res;
                dismissProgress();

                livenessResultJson = (String) res;
                hasLivenessResult = true;
                sendMergedResult();
            }

            @Override
            public void onError(final Exception ex) {
                String data =  "Error Middleware Callback: " + ex.getMessage();
                dismissProgress();

                finishWithError("Error on verifyFeatureVector: " + ex.getMessage());
            }
        };

        // First step of the liveness path. The response must be JSON with a data object whose
        // livenessDetected is true; a missing data object counts as false, and text that is not
        // JSON ends the screen with Invalid response format.
        faceLivenessCallback = new ApiCallback() {

            @Override
            public void onSuccess(Object res) {
                dismissProgress();

                JSONObject jsonData;
                try {
                    jsonData =  new JSONObject((String) res).optJSONObject("data");
                    boolean livenessStatus = jsonData != null && jsonData.optBoolean("livenessDetected", false);
                    String feature = jsonData != null ? jsonData.optString("featureVector") : null;
                    // Check livenessDetected
                    if (livenessStatus) {
                        featureVector = feature;

                        livenessResponse = (String) res;

                        File videoFile = result.getFile();
                        if (convertVideo) {
                            if (videoConverted) {
                                videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                            }
                        }

                        videoResultJson = SdkConfig.withVideoPath(livenessResponse, "videoPath", videoFile.getAbsolutePath());
                        // Set merged result flag and send merged result
                        hasFaceResult = true;
                        faceResultJson = videoResultJson;
                        sendMergedResult();

                        try {
                            // Sends the second request with a new nonce. A failure while building
                            // or sending it ends the screen here rather than in the callback.
                            SdkConfig.apiClient.verifyFeatureVector(fvSessionId, SdkConfig.apiClient.newNonce(), userName, icNumber, featureVector).setCallback(verifyResultCallback).execute();
                        } catch (Exception ex) {
                            finishWithError(ex.getMessage());
                        }

                    } else {
                        finishWithError("Liveness detection failed or status not success.");
                    }
                } catch (JSONException e) {
                    finishWithError("Invalid response format.");
                }
            }

            @Override
            public void onError(final Exception ex) {
                String data = "Error ON fvCallBack: " + ex.getMessage();
                dismissProgress();

                finishWithError("Error on faceLiveness: " + ex.getMessage());
            }
        };

        try {
            // LIVENESS_METHOD sends the video with the user's name and IC number. Any other method
            // sends the reference bitmap with the video and the exportFace flag. Both attach
            // buildDeviceInfo().
            if (verifyMethod.equals(AppConstants.LIVENESS_METHOD)) {
                SdkConfig.apiClient.verifyLivenessVideo(userName, icNumber, video, buildDeviceInfo()).setCallback(faceLivenessCallback).execute();
            } else {

                SdkConfig.apiClient.extractFeatures(bitmap, video, exportFace, buildDeviceInfo()).setCallback(extractFeatureCallback).execute();
            }
        } catch (Exception ex) {
            finishWithError(ex.getMessage());
        }
    }

    /**
     * Edges count as inside, so equal rectangles pass. Example: (480, 950, 780, 1389) lies inside
     * (50, 292, 1030, 2193), but (270, 1023, 810, 1462) does not lie inside it, since its left 270
     * is less than 480.
     */
    private boolean isRectInside(Rect innerRect, Rect outerRect) {
        return outerRect.top <= innerRect.top &&
                outerRect.left <= innerRect.left &&
                outerRect.right >= innerRect.right &&
                outerRect.bottom >= innerRect.bottom;
    }

    /**
     * Returns 0 when inputRect is neither taller nor wider than targetRect, 2 when it is both, and
     * 1 when only one dimension is larger. Heights 439 and 439 with widths 300 and 540 give 0,
     * since equal does not count as larger.
     */
    private int compareRectSize(Rect inputRect, Rect targetRect) {
        final boolean heightBigger = (inputRect.bottom - inputRect.top) > (targetRect.bottom - targetRect.top);
        final boolean widthBigger = (inputRect.right - inputRect.left) > (targetRect.right - targetRect.left);

        if (!heightBigger && !widthBigger) {
            return 0;
        } else if (heightBigger && widthBigger) {
            return 2;
        } else {
            if (heightBigger) {
                return 1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Reads faceIsMatch only when it is a JSON boolean and score only when it is a number, and
     * passes null otherwise. The update carries its own nonce, and neither its callbacks nor an
     * exception here change the screen's outcome.
     */
    private void sendUserInfo(JSONObject jsonData) {
        ApiCallback userInfoCallback = new ApiCallback() {
            @Override
            public void onSuccess(Object res) {
                String data = "Callback UserInfo" + res;
            }

            @Override
            public void onError(final Exception ex) {
                String data ="Error UserInfo"+ ex.getMessage();
            }
        };

        try {
            Object rawMatchObj = jsonData.opt("faceIsMatch");
            Boolean faceIsMatch = (rawMatchObj instanceof Boolean) ? (Boolean) rawMatchObj : null;

            Object rawScoreObj = jsonData.opt("score");
            Double score;
            if (rawScoreObj instanceof Number) {
                score = ((Number) rawScoreObj).doubleValue();
            } else {
                score = null;
            }

            SdkConfig.apiClient.updateUserInfo(userName, icNumber, SdkConfig.apiClient.newNonce(), score, faceIsMatch).setCallback(userInfoCallback).execute();
        } catch (Exception ex) {
            String data = "Error calling sendUserInfo: " + ex.getMessage();
        }
    }

    /**
     * Runs only when both flags are set. Keys from the face response's data object, except
     * featureVector and livenessEnabled, are copied into the liveness data object and overwrite
     * any key of the same name. sessionId is copied only when present; videoPath is always copied,
     * as an empty string when missing.
     */
    private void sendMergedResult() {
        if (hasFaceResult && hasLivenessResult) {
            try {
                JSONObject faceResultObj = new JSONObject(faceResultJson);
                JSONObject faceData = faceResultObj.optJSONObject("data");

                JSONObject livenessObj = new JSONObject(livenessResultJson);
                JSONObject livenessData = livenessObj.optJSONObject("data");

                if (faceData != null && livenessData != null) {
                    // merge faceData into livenessData
                    Iterator<String> keys = faceData.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!"featureVector".equals(key) && !"livenessEnabled".equals(key)) {
                            livenessData.put(key, faceData.get(key));
                        }
                    }

                    if (faceResultObj.has("sessionId")) {
                        livenessObj.put("sessionId",faceResultObj.optString("sessionId"));
                    }

                    livenessObj.put("videoPath", faceResultObj.optString("videoPath"));

                    livenessObj.put("data", livenessData);

                    // The returned payload is {"faceResult": <merged liveness object>}.
                    JSONObject result = new JSONObject();
                    result.put("faceResult", livenessObj);

                    // The payload is accepted only if the merged object's status is the string
                    // success. A non-string status is treated as null and fails.
                    Object rawStatus = livenessObj.opt("status");
                    String status = (rawStatus instanceof String) ? (String) rawStatus : null;
                    if (!"success".equals(status)) {
                        String data = "Status not successful: " + status;
                        finishWithError("Invalid status, unable to send user info.");
                        return;
                    }
                    // Send user info if status is success
                    sendUserInfo(livenessData);

                    // The user-info request is issued from the merged data before the success
                    // result is returned.
                    finishWithSuccess(result.toString());

                } else {
                    finishWithError("Invalid data in one or both results.");
                }

            } catch (JSONException e) {
                finishWithError("Error merging results: " + e.getMessage());
            }
        }
    }

    /**
     * Classifies one frame. The widest face is tested against an angle window that updates
     * faceInRange, headDirection, faceStabilized and stableFrameCount. Its box is then scaled into
     * view coordinates and compared with an outer and an inner guide rectangle to pick the
     * returned status.
     */
    private FaceStatus processFaceDetection(List<d8.a_2> detectedFaces, b8.a_2 inputImage) {
        if (detectedFaces.size() <= 0) {
            return FaceStatus.NONE;
        }

        // These locals shadow the fields and take the taller side as height in any view
        // orientation. They are copied back below because scaleWidth, scaleHeight and mirrorX read
        // the fields.
        int viewHeight = Math.max(cameraView.getHeight(), cameraView.getWidth());
        int viewWidth = Math.min(cameraView.getHeight(), cameraView.getWidth());
        float viewRatio = (float) viewHeight / (float) viewWidth;

        if (debugLogging) {
            String heightLog = "CAMERA VIEW HEIGHT: " + viewHeight;
            String widthLog = "CAMERA VIEW WIDTH: " + viewWidth;
            String ratioLog = "CAMERA VIEW RATIO: " + viewRatio;
        }

        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;

        // Views at least twice as tall as wide use a narrower inner band. Example: a 1080 by 2340
        // view has ratio 2.17, so the inner top is 7/16 and the bottom 10/16 of the height,
        // instead of 6/16 and 11/16.
        int higherOutBoxRatio = viewRatio < 2 ? 6 : 7;
        int lowerOutBoxRatio = viewRatio < 2 ? 11 : 10;
        if (debugLogging) {
            String topRatioLog = "Top ratio " + higherOutBoxRatio;
            String bottomRatioLog = "Bottom ratio " + lowerOutBoxRatio;
        }

        // With integer division, a 1080 by 2340 view gives the outer frame (50, 292, 1030, 2193)
        // and the inner frame (270, 1023, 810, 1462).
        Rect outFrame = new Rect(50 /* Left border */, viewHeight * 2 / 16 /* Top border */, viewWidth - 50 /* Right border */, viewHeight * 15 / 16 /* Bottom border */);

        Rect inFrame = new Rect(viewWidth * 4 / 16 /* Left border */, higherOutBoxRatio * viewHeight / 16 /* Top border */, viewWidth * 12 / 16 /* Right border */, lowerOutBoxRatio * viewHeight / 16 /* Bottom border */);

        d8.a_2 largestFace = null;

        // pick the widest face
        for (d8.a_2 face : detectedFaces) {
            if (largestFace == null) {
                largestFace = face;
            }
            if (face.a().width() > largestFace.a().width()) {
                largestFace = face;
            }
        }

        // All three values must lie in the window: c() above -10 and below 20, d() from -12.5 to
        // 12.5, and e() from -7.5 to 7.5, the last two inclusive.
        if (largestFace.c() > -10 && largestFace.c() < 20 &&
                largestFace.d() >= -12.5 && largestFace.d() <= 12.5 &&
                largestFace.e() >= -7.5 && largestFace.e() <= 7.5) {
            // Face is oriented towards the camera
            faceInRange = true;
            headDirection = HeadDirection.NORMAL;
            // Also check for stability
            if (!faceStabilized && largestFace.i() > minFaceSizeThreshold && largestFace.g() < maxFaceSizeThreshold && largestFace.h() < maxFaceSizeThreshold) {
                // Stabilization happens once per activity. The first qualifying frame also stops
                // any running video snapshot.
                faceStabilized = true;
                stopCamera();

            }
            // Count frames only once the face is stabilized
            if (faceStabilized) {
                stableFrameCount++;
            }
        } else {
            // If the angle is more than a certain degree or less than a certain degree
            // Set the respective flags
            if (largestFace.c() <= -10) {
                headDirection = HeadDirection.DOWNWARD;
            } else if (largestFace.c() >= 20) {
                headDirection = HeadDirection.UPWARD;
            } else if (largestFace.d() < -12.5) {
                headDirection = HeadDirection.LEFT;
            } else if (largestFace.d() > 12.5) {
                headDirection = HeadDirection.RIGHT;
            }

            stableFrameCount = 0; // reset stability tracker
            faceInRange = false; // reset face position tracker
        }
        String eulerXLog = "Euler X : " + largestFace.c();
        String eulerYLog = "Euler Y : " + largestFace.d();
        String eulerZLog = "Euler Z : " + largestFace.e();
        String frameCounterLog = "Frame counter : " + stableFrameCount;

        // A blank view-sized bitmap is made for every classified frame, but it is drawn on and
        // shown only when debugLogging is set.
        Bitmap frameBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(frameBitmap);
        float centerX = largestFace.a().centerX();
        float centerY = largestFace.a().centerY();
        // Example: a 1280 by 720 frame in a 1080 by 2340 view gives scaleX 1.5 and scaleY 1.828. A
        // box 200 wide and 240 high centred at (300, 640) gives half sizes 150 and 219.4, a centre
        // mirrored to 630 and scaled to 1170, and the rect (480, 950, 780, 1389).
        float offset1X = scaleWidth(largestFace.a().width() / 2f);
        float offset1Y = scaleHeight(largestFace.a().height() / 2f);
        float offset2X = mirrorX(centerX);
        float offset2Y = mirrorY(centerY);
        Rect boundingBox = new Rect((int) (offset2X - offset1X), (int) (offset2Y - offset1Y), (int) (offset2X + offset1X), (int) (offset2Y + offset1Y));

        // isWithinOuterFrame asks whether the box fits in the outer frame. isWithinInnerFrame asks
        // the reverse, whether the inner frame fits in the box. IN_POSITION therefore needs the
        // box to stay within the outer frame and to cover the inner one.
        final boolean isWithinOuterFrame = isRectInside(boundingBox, outFrame);
        final boolean isWithinInnerFrame = isRectInside(inFrame, boundingBox);
        final int outOfOuterFrameDirection = compareRectSize(boundingBox, outFrame);
        final int outOfInnerFrameDirection = compareRectSize(boundingBox, inFrame);

        FaceStatus finalStatus;

        if (debugLogging) {
            String bigBoxLog = "BIG BOX's RECT: " + outFrame.top + " " + outFrame.bottom + " " + outFrame.left + " " + outFrame.right;
            String faceBoxLog = "FACE's RECT: " + boundingBox.top + " " + boundingBox.bottom + " " + boundingBox.left + " " + boundingBox.right;
            String smallBoxLog = "SMALL BOX's RECT: " + inFrame.top + " " + inFrame.bottom + " " + inFrame.left + " " + inFrame.right;
            String withinBigLog = "WITHIN BIG BOX ? " + (isWithinOuterFrame ? "YES" : "NO");
            String withinSmallLog = "WITHIN SMALL BOX ? " + (!isWithinInnerFrame ? "NO" : "YES");
        }

        if (isWithinOuterFrame && isWithinInnerFrame) {
            // All test cases passed
            finalStatus = FaceStatus.IN_POSITION;
        } else {
            if (!isWithinOuterFrame && !isWithinInnerFrame) {
                finalStatus = FaceStatus.NOT_IN_POSITION;
            } else {
                if (debugLogging) {
                    String bigIndicatorLog = "BIG BOX INDICATOR : " + outOfOuterFrameDirection;
                    String smallIndicatorLog = "SMALL BOX INDICATOR : " + outOfInnerFrameDirection;
                }
                // Below here exactly one containment test failed. A box no larger than the outer
                // frame in either dimension but larger than the inner one in both is
                // NOT_IN_CENTER. Any dimension larger than the outer frame gives TOO_LARGE, and a
                // box not larger than the inner frame in both dimensions gives TOO_SMALL. The
                // example box scores 0 against both frames and ends TOO_SMALL.
                if (outOfOuterFrameDirection == 0 && outOfInnerFrameDirection == 2) {
                    if (!isWithinOuterFrame) {
                        getDirectionIndicator(boundingBox, outFrame);
                    } else {
                        getDirectionIndicator(inFrame, boundingBox);
                    }
                    finalStatus = FaceStatus.NOT_IN_CENTER;
                } else if (outOfOuterFrameDirection == 2 || outOfOuterFrameDirection == 1) {
                    // Too large
                    finalStatus = FaceStatus.TOO_LARGE;
                } else if (outOfInnerFrameDirection == 0 || outOfInnerFrameDirection == 1) {
                    // Too small
                    finalStatus = FaceStatus.TOO_SMALL;
                } else {
                    finalStatus = FaceStatus.NONE;
                }
            }
            // Any status other than IN_POSITION zeroes the count, even right after the angle test
            // incremented it.
            stableFrameCount = 0;
        }

        if (debugLogging) {
            // Debugging purposes
            canvas.drawRect(boundingBox, finalStatus == FaceStatus.IN_POSITION ? greenPaint : bluePaint);
            canvas.drawRect(outFrame, redBoxPaint);
            canvas.drawRect(inFrame, redBoxPaint);

            // Drawing happens on the calling thread; only setting the bitmap on previewImage is
            // posted to the UI thread.
            activity.runOnUiThread(() -> showPreview(frameBitmap));
        }

        return finalStatus;
    }

    /**
     * Each camera frame is passed straight to onFrameAvailable on CameraView's frame-processing
     * thread.
     */
    private FrameProcessor createFrameListener() {
        return frame -> onFrameAvailable(frame);
    }

    private void initFaceDetector() {
        faceDetector = d8.c_2.a(new d8.e_2.a_2()
                .c(detectMode)
                .b(2)
                .a());
    }

    /**
     * Tasks.await blocks the frame thread until the detector task completes and rethrows its
     * failure; onFrameAvailable handles that by resetting the session.
     */
    protected List<d8.a_2> detectFaces(b8.a_2 inputImage, Frame frame, Bitmap bitmap) throws Exception {
        return Tasks.await(faceDetector.M(inputImage));
    }

    private void showPreview(Bitmap preview) {
        previewImage.setImageBitmap(preview);
    }

    private void showHoldStill() {
        // Show hint
        statusText.setText(ResString.HOLD_STILL);
        // Set circle frame image
        indicatorImage.setImageResource(ResDrawable.INDICATOR_ACTIVE);
    }

    private void showLookStraight() {
        // Show hint
        statusText.setText(ResString.LOOK_STRAIGHT);
        // Set circle frame image
        indicatorImage.setImageResource(ResDrawable.INDICATOR_ACTIVE);
    }

    private BitmapHelper bitmapHelper = new BitmapHelper();
    /**
     * Reference point for the per-frame timing string; reset at the end of each processed frame.
     */
    long lastFrameTimeNs = System.nanoTime();
    /**
     * Keeps onFrameAvailable from starting a frame while another is in progress. It is cleared at
     * the end of each processed frame, including after an exception.
     */
    Boolean processing = false;

    /**
     * Set when a frame starts the countdown, and cleared by cancelTimer or by onFinish when no
     * stable frames were counted.
     */
    private boolean timerStarted = false;

    /**
     * Set when the frame limit is reached; onFinish then leaves the camera alone.
     */
    private boolean recordingDone = false;

    private int detectMode = 1;


    /**
     * Enables conversion of capturedFrames before upload; verifyFaceImage also reads it when
     * choosing the upload file.
     */
    private boolean convertVideo = true;

    /**
     * Chooses where in-position bitmaps go: frameBuffer when true, capturedFrames with the frame
     * rotation when false.
     */
    private boolean useFrameBuffer = false;

    /**
     * Frames are skipped while one is being processed and after capture. Input is built from NV21
     * byte data or from an Image, depending on the frame's data class; any other class leaves it
     * null, and the resulting exception resets the session.
     */
    private void onFrameAvailable(Frame frame) {
        if (debugLogging) {
            String frameHeightLog = "FRAME HEIGHT:" + frame.getSize().getHeight();
            String frameWidthLog = "FRAME WIDTH: " + frame.getSize().getWidth();
        }

        frameWidth = frame.getSize().getWidth();
        frameHeight = frame.getSize().getHeight();

        Bitmap currentBitmap = null;
        if (!processing && !captured) {
            processing = true;
            b8.a_2 inputImage = null;

            if (frame.getDataClass() == byte[].class) {
                inputImage = b8.a_2.b((byte[]) frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotationToUser(), ImageFormat.NV21);

                // Bitmap convert
                currentBitmap = bitmapHelper.fromFrame(frame);

            } else if (frame.getDataClass() == Image.class) {
                Image frameImage = frame.getData();
                inputImage = b8.a_2.d(frameImage, frame.getRotationToUser());

                // Bitmap convert
                currentBitmap = bitmapHelper.fromImage(frameImage);
            }
            try {
                if (inputImage == null) {
                    throw new Exception("The inputImage Is null");
                }
                List<d8.a_2> detectedFaces = detectFaces(inputImage, frame, currentBitmap);
                FaceStatus faceStatus = processFaceDetection(detectedFaces, inputImage);

                Bitmap finalBitmap = currentBitmap;

                if (!captured) {

                    // Recording needs both IN_POSITION and the angle window. IN_POSITION with the
                    // angles out of range shows a direction hint and stops any video instead.
                    if (faceStatus == FaceStatus.IN_POSITION) {
                        if (faceInRange) {
                            // timerStarted is set here, so later frames leave the running countdown alone.
                            if (!timerStarted) {
                                stabilityTimer.start();
                                timerStarted = true;
                            }

                            // The first qualifying frame starts the snapshot. The hint reads hold
                            // still once stabilized and look straight before that.
                            if (!recording) {
                                startRecording();
                                // Update indicator accordingly
                                runOnUiThread(faceStabilized ? this::showHoldStill : this::showLookStraight);
                            }
                            // A frame is kept only when a bitmap could be built. With
                            // useFrameBuffer false it goes to capturedFrames, paired with
                            // frame.getRotationToUser(), for the video converter.
                            if (finalBitmap != null) {
                                if (useFrameBuffer) {
                                    frameBuffer.add(finalBitmap);
                                } else {
                                    capturedFrames.add(new FrameEntry(finalBitmap,frame.getRotationToUser()));
                                }
                            }
                            // With maxRecordFrames 60, the 60th consecutive counted frame ends
                            // recording, and stopping the video hands the file to onVideoTaken.
                            if (stableFrameCount >= maxRecordFrames) {
                                recordingDone = true;
                                stabilityTimer.cancel();
                                frameBuffer.clear();
                                String stopLog = "CameraView - Stop Recording Video at Frame " + String.valueOf(stableFrameCount);
                                runOnUiThread(this::hideOverlayOnStop);
                                stopCamera();
                                recording = false;
                            }
                        } else {
                            String message = getString(ResString.HINT_DEFAULT);
                            switch (headDirection) {
                                case LEFT:
                                    message = getString(ResString.HINT_LEFT);
                                    break;
                                case RIGHT:
                                    message = getString(ResString.HINT_RIGHT);
                                    break;
                                case UPWARD:
                                    message = getString(ResString.HINT_UP);
                                    break;
                                case DOWNWARD:
                                    message = getString(ResString.HINT_DOWN);
                                    break;
                                case NORMAL:
                                default:
                                    break;
                            }
                            // showHint sets the status text on the UI thread.
                            String finalMessage = message;
                            runOnUiThread(() -> showHint(finalMessage));
                            // Cancelling the countdown and stopping the video here discards the
                            // attempt. stableFrameCount was just zeroed for this frame, and that
                            // count is what onVideoTaken checks.
                            cancelTimer();

                            stopCamera();

                        }
                    } else {
                        // Any failed status discards the buffered bitmaps. capturedFrames is kept
                        // until resetCaptureSession.
                        frameBuffer.clear();
                        // Each failed status shows its own text. NOT_IN_CENTER falls to the
                        // default case and updates only the indicator. After the switch the
                        // countdown and any video are stopped.
                        switch (faceStatus) {
                            case TOO_SMALL:
                                String smallFailLog = "Face Outside" + "- small box fail";
                                // Set circle frame image
                                runOnUiThread(this::showSmallBoxFail);
                                break;
                            case TOO_LARGE:
                                String bigFailLog = "Face Outside" + "- big box fail";
                                // Set circle frame image
                                runOnUiThread(this::showBigBoxFail);
                                break;
                            case NONE:
                                String noFaceLog = "Face Outside" + "- no face";
                                // Set circle frame image
                                runOnUiThread(this::showNoFace);
                                break;
                            case NOT_IN_POSITION:
                                String bothFailLog = "Face Outside" + "- both fail";
                                // Set circle frame image
                                runOnUiThread(this::showNotInPositionFail);
                                break;
                            default:
                                String defaultLog = "Face Outside" + "- default case ";
                                break;
                        }
                        // Set circle frame image
                        runOnUiThread(this::resetIndicator);
                        cancelTimer();

                        stopCamera();
                    }
                }

            } catch (Exception e) {
                // Hide the overlay
                runOnUiThread(this::hideOverlay);
                // Any failure in detection or classification hides the overlay and clears the
                // capture flags and collected frames, so the next frame starts over.
                cancelTimer();
                stopCamera();
                resetCaptureSession();
            }

            // Milliseconds since the end of the previous processed frame, idle time included.
            String timeLog = "System Time: " + (System.nanoTime() - lastFrameTimeNs) / 1_000_000;
            lastFrameTimeNs = System.nanoTime();
            processing = false;
        }
    }

    private HeadDirection headDirection = HeadDirection.NORMAL;

    private void hideOverlayOnStop() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Used for head-direction hints, so it also idles the indicator and hides the overlay.
     */
    private void showHint(String message) {
        statusText.setText(message);
        overlayLayout.setVisibility(View.INVISIBLE);
        indicatorImage.setImageResource(ResDrawable.INDICATOR_IDLE);
    }

    private void showNoFace() {
        statusText.setText(ResString.NO_FACE);
    }

    private void showNotInPositionFail() {
        statusText.setText(ResString.NO_FACE);
    }

    private void showBigBoxFail() {
        statusText.setText(ResString.BIG_BOX_FAIL);
    }

    private void showSmallBoxFail() {
        statusText.setText(ResString.SMALL_BOX_FAIL);
    }

    /**
     * Reset state for next capture session
     */
    void resetCaptureSession() {

        // Only the capture flags and capturedFrames are cleared. stableFrameCount, faceStabilized,
        // recordingDone, the timer and frameBuffer keep their values.
        processing = false;
        recording = false;
        captured = false;
        capturedFrames.clear();
        runOnUiThread(this::showPrompt);
    }

    final Paint redBoxPaint = new Paint();
    final Paint bluePaint = new Paint(), greenPaint = new Paint(), yellowPaint = new Paint();

    float initialScale = -1;

    /**
     * The view's short side is paired with the frame's height, and in scaleHeight its long side
     * with the frame's width. A 1280 by 720 frame in a 1080 by 2340 view gives factors 1.5 and
     * 1.828.
     */
    public float scaleWidth(float initialWidth) {
        return initialWidth * (this.scaleX = (float) (this.viewWidth) / (float) frameHeight);
    }

    public float scaleHeight(float initialHeight) {
        return initialHeight * (this.scaleY = (float) (this.viewHeight) / (float) frameWidth);
    }

    /**
     * Filled only when useFrameBuffer is true. It is cleared at the frame limit and on every
     * failed status.
     */
    List<Bitmap> frameBuffer = new ArrayList<>();

    /**
     * setLifecycleOwner ties opening and closing to the activity lifecycle. PICTURE mode is kept,
     * recording uses takeVideoSnapshot, and audio is off.
     */
    void setupCamera() {
        cameraView = findViewById(ResId.CAMERA_VIEW);
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(parseCameraFacing(cameraFacing));
        cameraView.setMode(Mode.PICTURE);
        cameraView.addFrameProcessor(createFrameListener());
        cameraView.setAudio(Audio.OFF);

        cameraView.addCameraListener(new CameraListener() {


            @Override
            public void onVideoTaken(VideoResult result_) {
                String tag = className;
                super.onVideoTaken(result_);
                // At least four counted frames are needed. A kept result removes the frame
                // processors so no further frames arrive, and captured blocks frames already
                // queued, before upload starts. Fewer frames discard the video and reset the
                // session.
                if (stableFrameCount >= 4) {
                    String branchTag = className;
                    cameraView.clearFrameProcessors();
                    stableFrameCount = 0;
                    capturedVideo = result_;
                    captured = true;
                    startVideoProcessing(result_);
                } else {
                    String branchTag = className;
                    resetCaptureSession();
                }
            }

            @Override
            public void onCameraError(CameraException error) {
                String tag = className;
                // A camera error shows the overlay, then stops the timer and any video and clears
                // the session flags.
                runOnUiThread(this::showOverlay);
                cancelTimer();
                stopCamera();
                resetCaptureSession();
            }

            @Override
            public void onPictureTaken(PictureResult options) {
            }

            // The overlay becomes visible only once recording has actually started, not when
            // startRecording is called.
            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                String tag = className;
                runOnUiThread(this::showOverlayOnRecordingStart);
            }

            private void showOverlay() {
                overlayLayout.setVisibility(View.VISIBLE);
            }

            private void showOverlayOnRecordingStart() {
                overlayLayout.setVisibility(View.VISIBLE);
            }

        });
        initFaceDetector();
    }

    /**
     * Stroke-only paints for the debug drawing: green for an IN_POSITION face box, blue otherwise,
     * and red for both guide rectangles.
     */
    void setupPaints() {
        redBoxPaint.setAntiAlias(true);
        redBoxPaint.setColor(Color.RED);
        redBoxPaint.setStyle(Paint.Style.STROKE);
        redBoxPaint.setStrokeWidth(2f);

        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(2f);

        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(2f);

        yellowPaint.setAntiAlias(true);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(4f);
    }

    void setupTimer() {
        // The countdown runs 3 s with 1 s ticks. timerStarted is set when a frame starts it, and
        // cancelTimer clears it.
        stabilityTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (millisUntilFinished == 3000) {
                    timerStarted = true;
                }
            }

            @Override
            public void onFinish() {
                String tag = className;
                // When the three seconds end before the frame limit: no counted frames clears
                // timerStarted, so the next good frame restarts the countdown; four or more stops
                // the video for onVideoTaken to accept; one to three leave the video running.
                if (!recordingDone) {
                    if (stableFrameCount == 0) {
                        timerStarted = false;
                    } else if (stableFrameCount >= 4) {
                        stopCamera();
                    }
                }
            }
        };
    }


    /**
     * Runs after setupCamera in both setup paths. It sets the default hint and hides the action
     * button.
     */
    void bindViews() {
        statusText = findViewById(ResId.STATUS_TEXT);
        secondaryText = findViewById(ResId.SECONDARY_TEXT);
        actionButton = findViewById(ResId.ACTION_BUTTON);
        overlayLayout = findViewById(ResId.OVERLAY_LAYOUT);
        indicatorImage = findViewById(ResId.INDICATOR_IMAGE);
        previewImage = findViewById(ResId.PREVIEW_IMAGE);
        // Set text messages
        statusText.setText(ResString.HINT_DEFAULT);

        // Hide button
        actionButton.setVisibility(View.GONE);
    }

    void startRecording() {
        if (recording || captured) {
            return;
        }
        // recording is set before isTakingVideo() is checked, so later calls return early either way.
        recording = true;
        if (!cameraView.isTakingVideo()) {
            // The snapshot is written to video.mp4 in the app's external files directory.
            cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"));
        }
    }


    /**
     * Flips the scaled x across the view width; mirrorY only scales. Example: x 300 with scaleX
     * 1.5 maps to 1080 - 450 = 630.
     */
    public float mirrorX(float xCoord) {
        return viewWidth - scaleWidth(xCoord);
    }

    public float mirrorY(float yCoord) {
        return scaleHeight(yCoord);
    }

    /**
     * Wraps the response string as-is, without parsing, for example {"faceResult": {...}}.
     */
    void finishWithResult() {
        finishWithSuccess(String.format("{\"faceResult\": %s}", videoResultJson));
    }

    /**
     * A null path is treated as empty and leaves bitmap null. The EXIF Orientation tag defaults to
     * 1 and is turned into degrees by BitmapHelper.toDegrees before rotating. An IOException keeps
     * the unrotated decode.
     */
    void loadCapturedImage() {
        String faceImagePath = AppConstants.getCapturedImagePath() == null ? "" : AppConstants.getCapturedImagePath();
        if (!faceImagePath.equals("")) {
            this.bitmap = BitmapFactory.decodeFile(faceImagePath);
            ExifInterface orientation;
            try {
                orientation = new ExifInterface(faceImagePath);
                int orientationValue = orientation.getAttributeInt("Orientation", 1);
                String orientationAngle = String.valueOf(BitmapHelper.toDegrees(orientationValue));
                this.bitmap = BitmapHelper.rotateBitmap(bitmap, BitmapHelper.toDegrees(orientationValue));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class has already ended the screen when the SDK is not initialised.
        if (isFinishing()) return;
        setContentView(ResLayout.FACE_LIVENESS);

        rootView = findViewById(ResId.ROOT_VIEW);

        // The session is checked before the extras are read, so an invalid session ends the screen
        // before the camera is set up.
        if (!SdkConfig.apiClient.isSessionValid()) {
            finishWithError("Invalid session");
            return;
        }

        Intent intent = getIntent();
        // FACE_VERIFY_METHOD is required because equals is called on it directly. Name, IC number
        // and session ID are read only for the liveness method.
        verifyMethod = intent.getStringExtra("FACE_VERIFY_METHOD");
        if (verifyMethod.equals(AppConstants.LIVENESS_METHOD)) {
            userName = intent.getStringExtra("NAME");
            icNumber = intent.getStringExtra("IC_NUMBER");
            fvSessionId = intent.getStringExtra("FV_SESSION_ID");
        }

        exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = intent.getStringExtra("CAMERA_FACING");
        activateActiveLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        if (!activateActiveLiveness) faceStabilized = true;

        // onRequestPermissionsResult repeats the same setup order once the camera permission is
        // granted under request code 10.
        if (SdkConfig.hasPermissions(context, requiredPermissions)) {
            loadCapturedImage();
            setupCamera();
            bindViews();
            setupTimer();
            setupPaints();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    requiredPermissions,
                    10
            );
        }
    }


    /**
     * cameraView stays null until setup runs, which needs the camera permission, so each lifecycle
     * hook checks for null first.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            cameraView.destroy();
        }
    }

    /**
     * Closing on pause and reopening in onResume releases the camera while the screen is in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.close();
        }
    }

    /**
     * Only request code 10 is handled. A denial or any exception during setup ends the screen with
     * an error.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            try {
                if (SdkConfig.hasPermissions(context, requiredPermissions)) {
                    loadCapturedImage();
                    setupCamera();
                    bindViews();
                    setupTimer();
                    setupPaints();
                } else {
                    finishWithError("Missing Camera Permissions");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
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

}
