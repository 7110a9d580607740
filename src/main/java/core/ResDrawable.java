package core;

import my.bririlia.signetclient.R;

/**
 * Gives the library's idle and active indicator drawables shorter constant names.
 */
public class ResDrawable {
    public static final int INDICATOR_IDLE = R.drawable.ev_indicator_idle;
    public static final int INDICATOR_ACTIVE = R.drawable.ev_indicator_active;
}
