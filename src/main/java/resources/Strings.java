/*
 * Names ten ekyc110 strings in camel case without the ekyc110_ prefix. For example, readyStatus
 * holds R.string.ekyc110_ready_status, so a search by field name misses the resource.
 */
package resources;

import my.bririlia.signetclient.R;

/** Strings of the ekyc110 screens. */
public final class Strings {
    public static final int invalidSession = R.string.ekyc110_invalid_session;
    public static final int livenessProgress = R.string.ekyc110_liveness_progress;
    public static final int matchingProgress = R.string.ekyc110_matching_progress;
    public static final int readyStatus = R.string.ekyc110_ready_status;
    public static final int startCountdown = R.string.ekyc110_start_countdown;
    public static final int recordingCountdown = R.string.ekyc110_recording_countdown;
    public static final int videoTakenStatus = R.string.ekyc110_video_taken_status;
    public static final int retryStatus = R.string.ekyc110_retry_status;
    public static final int previewTitle = R.string.ekyc110_preview_title;
    public static final int pictureProgress = R.string.ekyc110_picture_progress;
}
