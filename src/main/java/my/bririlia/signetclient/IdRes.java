package my.bririlia.signetclient;

/** View ids the app's screens look up. */
public final class IdRes {
    public static final int app_icon = R.id.app_icon;
    public static final int yes_button = R.id.yes_button;
    public static final int password_input = R.id.password_input;
    public static final int password_layout = R.id.password_layout;
    public static final int pin_input = R.id.pin_input;

    private IdRes() {
    }
}
