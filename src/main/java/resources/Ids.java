/*
 * Exposes the ekyc110 screens' R.id values in the resources package, each field equal to the R.id
 * constant of the same name.
 */
package resources;

import my.bririlia.signetclient.R;

/** View ids of the ekyc110 screens. */
public final class Ids {
    public static final int cameraRoot = R.id.cameraRoot;
    public static final int cameraView = R.id.cameraView;
    /**
     * progressBar here and IdRes.progressBar are the same R.id value, as are submitButton and
     * IdRes.submitButton, so either class finds such a view.
     */
    public static final int progressBar = R.id.progressBar;
    public static final int captureButton = R.id.captureButton;
    public static final int backButton = R.id.backButton;
    public static final int statusText = R.id.statusText;
    public static final int recordingHint = R.id.recordingHint;
    public static final int recordingOverlay = R.id.recordingOverlay;
    public static final int countdownText = R.id.countdownText;
    public static final int livenessDisplayRoot = R.id.livenessDisplayRoot;
    public static final int toolbar = R.id.toolbar;
    public static final int videoView = R.id.videoView;
    public static final int playOverlay = R.id.playOverlay;
    public static final int cancelButton = R.id.cancelButton;
    public static final int submitButton = R.id.submitButton;
    public static final int messageText = R.id.messageText;
    public static final int matchDisplayRoot = R.id.matchDisplayRoot;
    public static final int pictureView = R.id.pictureView;
    public static final int ekycRoot = R.id.ekycRoot;
}
