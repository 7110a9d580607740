/*
 * Collects the string resource IDs the eKYC screens show: the cancelled and success statuses, the
 * SDK version, processing and upload progress, session and face-detection errors, and the
 * direction and hold hints.
 */
package core;

import my.bririlia.signetclient.R;

public class ResString {
    /**
     * The first three keep camelCase names while the rest are upper case; both are plain int
     * constants.
     */
    public static final int cancelledStatus = R.string.ev_cancelled_status;
    public static final int successStatus = R.string.ev_success_status;
    public static final int sdkVersion = R.string.ev_sdk_version;
    public static final int PROCESSING_MESSAGE = R.string.ev_processing_message;
    public static final int PROCESSING_VIDEO = R.string.ev_processing_video;
    public static final int UPLOADING = R.string.ev_uploading;
    public static final int SESSION_ERROR = R.string.ev_session_error;
    public static final int NO_FACE = R.string.ev_no_face;
    public static final int BIG_BOX_FAIL = R.string.ev_big_box_fail;
    public static final int SMALL_BOX_FAIL = R.string.ev_small_box_fail;
    public static final int HINT_DEFAULT = R.string.ev_hint_default;
    public static final int HINT_LEFT = R.string.ev_hint_left;
    public static final int HINT_RIGHT = R.string.ev_hint_right;
    public static final int HINT_UP = R.string.ev_hint_up;
    public static final int HINT_DOWN = R.string.ev_hint_down;
    public static final int HOLD_STILL = R.string.ev_hold_still;
    public static final int LOOK_STRAIGHT = R.string.ev_look_straight;
}
