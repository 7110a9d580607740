/*
 * Exposes the R.drawable ids of the two password-visibility icons under the same names.
 */
package my.bririlia.signetclient;

/** Drawables the app's screens set. */
public final class DrawableIds {
    public static final int ic_password_hidden = R.drawable.ic_password_hidden;
    public static final int ic_password_visible = R.drawable.ic_password_visible;

    private DrawableIds() {
    }
}
