/*
 * Exposes R.id values under fields of the same name, so screens look up views through this class.
 * Each field equals its R.id constant, so a view renamed in a layout needs its field renamed here.
 */
package my.bririlia.signetclient;

/** View ids the app's screens look up. */
public final class IdRes {
    public static final int app_icon = R.id.app_icon;
    public static final int yes_button = R.id.yes_button;
    /**
     * password_input goes with password_layout, as ic_input goes with ic_input_layout and
     * name_input with name_input_layout below: each pair has one id for the input and a separate
     * id for its layout.
     */
    public static final int password_input = R.id.password_input;
    public static final int password_layout = R.id.password_layout;
    /**
     * SigningSession reads the PIN from the view with this id inside the dialog_signing_pin view.
     */
    public static final int pin_input = R.id.pin_input;

    // Digital ID screens
    public static final int action_button = R.id.action_button;
    public static final int backLink = R.id.backLink;
    public static final int block_message = R.id.block_message;
    public static final int close_button = R.id.close_button;
    public static final int content_layout = R.id.content_layout;
    public static final int dialog_button = R.id.dialog_button;
    public static final int drawer_layout = R.id.drawer_layout;
    public static final int emailText = R.id.emailText;
    public static final int errorText = R.id.errorText;
    public static final int error_message = R.id.error_message;
    public static final int form_container = R.id.form_container;
    public static final int ic_input = R.id.ic_input;
    public static final int ic_input_layout = R.id.ic_input_layout;
    public static final int loading_overlay = R.id.loading_overlay;
    public static final int message_text = R.id.message_text;
    public static final int name_input = R.id.name_input;
    public static final int name_input_layout = R.id.name_input_layout;
    public static final int ok_button = R.id.ok_button;
    /**
     * There are six OTP boxes, numbered 1 to 6, with one field each.
     */
    public static final int otpBox1 = R.id.otpBox1;
    public static final int otpBox2 = R.id.otpBox2;
    public static final int otpBox3 = R.id.otpBox3;
    public static final int otpBox4 = R.id.otpBox4;
    public static final int otpBox5 = R.id.otpBox5;
    public static final int otpBox6 = R.id.otpBox6;
    public static final int password_hint = R.id.password_hint;
    public static final int progressBar = R.id.progressBar;
    public static final int resendButton = R.id.resendButton;
    public static final int scroll_view = R.id.scroll_view;
    public static final int status_text = R.id.status_text;
    public static final int submitButton = R.id.submitButton;
    /**
     * submit_button and submitButton are two different ids, so a screen must use the one its own
     * layout declares.
     */
    public static final int submit_button = R.id.submit_button;
    public static final int submit_progress = R.id.submit_progress;
    public static final int success_message = R.id.success_message;
    public static final int timerText = R.id.timerText;
    public static final int email_input = R.id.email_input;
    public static final int email_submit = R.id.email_submit;
    public static final int email_progress = R.id.email_progress;
    /**
     * page_email, page_otp and page_done are three separate page views, each with its own id.
     */
    public static final int page_email = R.id.page_email;
    public static final int page_otp = R.id.page_otp;
    public static final int page_done = R.id.page_done;
    public static final int tips_button = R.id.tips_button;

    /**
     * Never instantiated; only the constants are used.
     */
    private IdRes() {
    }
}
