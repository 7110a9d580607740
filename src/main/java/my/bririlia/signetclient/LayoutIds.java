/*
 * Exposes R.layout values for the screens and dialogs. Each field equals the R.layout constant of
 * the same name, except fragmentOtp.
 */
package my.bririlia.signetclient;

/** Layouts the app's screens inflate. */
public final class LayoutIds {
    public static final int activity_blank = R.layout.activity_blank;
    public static final int activity_execute_storecert = R.layout.activity_execute_storecert;
    /**
     * SigningSession inflates this as the dialog's view only for the actions that sign ("6" and
     * "8"), then reads pin_input from it.
     */
    public static final int dialog_signing_pin = R.layout.dialog_signing_pin;

    // Digital ID screens
    public static final int activity_revocation = R.layout.activity_revocation;
    public static final int activity_save_password = R.layout.activity_save_password;
    public static final int dialog_biometric_enroll = R.layout.dialog_biometric_enroll;
    public static final int dialog_lockout = R.layout.dialog_lockout;
    public static final int dialog_message = R.layout.dialog_message;
    /**
     * The field name differs from its resource: fragmentOtp holds R.layout.fragment_otp, so a
     * search for either name misses the other.
     */
    public static final int fragmentOtp = R.layout.fragment_otp;
    public static final int layout_dialog_block = R.layout.layout_dialog_block;
    public static final int layout_dialog_error = R.layout.layout_dialog_error;
    public static final int layout_dialog_success_revoke = R.layout.layout_dialog_success_revoke;
    public static final int activity_ekyc_native = R.layout.activity_ekyc_native;
    public static final int activity_ekyc_tips = R.layout.activity_ekyc_tips;

    private LayoutIds() {
    }
}
