package core;

import my.bririlia.signetclient.R;

/**
 * Exposes the eKYC screen's view IDs from the generated R class as constants, so other packages
 * reach the root, camera, preview, overlay, indicator, text and button views through one place.
 */
public class ResId {
    public static final int ROOT_VIEW = R.id.ev_root_view;
    public static final int CAMERA_VIEW = R.id.ev_camera_view;
    public static final int PREVIEW_IMAGE = R.id.ev_preview_image;
    public static final int OVERLAY_LAYOUT = R.id.ev_overlay_layout;
    public static final int INDICATOR_IMAGE = R.id.ev_indicator_image;
    public static final int STATUS_TEXT = R.id.ev_status_text;
    public static final int SECONDARY_TEXT = R.id.ev_secondary_text;
    public static final int ACTION_BUTTON = R.id.ev_action_button;
}
