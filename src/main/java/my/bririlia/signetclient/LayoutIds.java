package my.bririlia.signetclient;

/** Layouts the app's screens inflate. */
public final class LayoutIds {
    public static final int activity_blank = R.layout.activity_blank;
    public static final int activity_execute_storecert = R.layout.activity_execute_storecert;
    public static final int dialog_signing_pin = R.layout.dialog_signing_pin;

    private LayoutIds() {
    }
}
