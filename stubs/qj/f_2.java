package qj;

import android.content.Context;

/**
 * Stand-in for the display helper of the same barcode-scanner library (short name as the code
 * uses it): the screen's orientation.
 */
public final class f_2 {

    private f_2() {
    }

    /** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    public static int a(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
