/*
 * Exposes the four colour resource ids as fields of this class, each equal to the R.color constant
 * of the same name.
 */
package my.bririlia.signetclient;

/** Colours the app's screens use. */
public final class ColorRes {
    public static final int drawer_scrim = R.color.drawer_scrim;
    public static final int hint_warning = R.color.hint_warning;
    public static final int status_highlight = R.color.status_highlight;
    public static final int status_normal = R.color.status_normal;

    private ColorRes() {
    }
}
