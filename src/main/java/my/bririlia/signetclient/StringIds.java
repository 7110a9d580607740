/*
 * Exposes R.string values for the dialogs and screens. Each field equals the R.string constant of
 * the same name.
 */
package my.bririlia.signetclient;

/** Strings the app's screens show. */
public final class StringIds {
    /**
     * storecert, submitcert, digsign and digsign_hash each have a plain message and a _self
     * variant; which one is shown is chosen outside this class.
     */
    public static final int storecert_title = R.string.storecert_title;
    public static final int storecert_message = R.string.storecert_message;
    public static final int storecert_message_self = R.string.storecert_message_self;
    public static final int submitcert_title = R.string.submitcert_title;
    public static final int submitcert_message = R.string.submitcert_message;
    public static final int submitcert_message_self = R.string.submitcert_message_self;
    /**
     * submitcert alone has a third message, _domain, beside the plain and _self ones.
     */
    public static final int submitcert_message_domain = R.string.submitcert_message_domain;
    public static final int message_suffix = R.string.message_suffix;
    public static final int digsign_title = R.string.digsign_title;
    public static final int digsign_message = R.string.digsign_message;
    public static final int digsign_message_suffix = R.string.digsign_message_suffix;
    public static final int digsign_message_self = R.string.digsign_message_self;
    public static final int digsign_hash_message = R.string.digsign_hash_message;
    public static final int digsign_hash_message_self = R.string.digsign_hash_message_self;
    public static final int everification_title = R.string.everification_title;
    public static final int everification_message = R.string.everification_message;
    /**
     * confirm and cancel label SigningSession's positive and negative buttons; cancel ends the
     * session with status 1.
     */
    public static final int confirm = R.string.confirm;
    public static final int cancel = R.string.cancel;

    // Digital ID screens
    public static final int disable_biometric = R.string.disable_biometric;
    public static final int disable_cancelled = R.string.disable_cancelled;
    public static final int ekyc_error_code_prefix = R.string.ekyc_error_code_prefix;
    public static final int ekyc_error_generic = R.string.ekyc_error_generic;
    public static final int enable_biometric = R.string.enable_biometric;
    public static final int error_generic = R.string.error_generic;
    public static final int maintenance_message_default = R.string.maintenance_message_default;
    /**
     * Error texts are named by code number. Only codes 101, 102, 103, 106, 108, 109 and 110 have a
     * string here, so a code without a field has no text in this class.
     */
    public static final int otpErrorCode101 = R.string.otpErrorCode101;
    public static final int otpErrorCode102 = R.string.otpErrorCode102;
    public static final int otpErrorCode103 = R.string.otpErrorCode103;
    public static final int otpErrorCode106 = R.string.otpErrorCode106;
    public static final int otpErrorCode108 = R.string.otpErrorCode108;
    public static final int otpErrorCode109 = R.string.otpErrorCode109;
    public static final int otpErrorCode110 = R.string.otpErrorCode110;
    public static final int password_too_short = R.string.password_too_short;
    public static final int resendOtpFailed = R.string.resendOtpFailed;
    /**
     * The revoke_face_error fields follow the same scheme for 601 to 615 and for 701 to 702, with
     * gaps at 605, 609 and 612.
     */
    public static final int revoke_face_error_601 = R.string.revoke_face_error_601;
    public static final int revoke_face_error_602 = R.string.revoke_face_error_602;
    public static final int revoke_face_error_603 = R.string.revoke_face_error_603;
    public static final int revoke_face_error_604 = R.string.revoke_face_error_604;
    public static final int revoke_face_error_606 = R.string.revoke_face_error_606;
    public static final int revoke_face_error_607 = R.string.revoke_face_error_607;
    public static final int revoke_face_error_608 = R.string.revoke_face_error_608;
    public static final int revoke_face_error_610 = R.string.revoke_face_error_610;
    public static final int revoke_face_error_611 = R.string.revoke_face_error_611;
    public static final int revoke_face_error_613 = R.string.revoke_face_error_613;
    public static final int revoke_face_error_614 = R.string.revoke_face_error_614;
    public static final int revoke_face_error_615 = R.string.revoke_face_error_615;
    public static final int revoke_face_error_701 = R.string.revoke_face_error_701;
    public static final int revoke_face_error_702 = R.string.revoke_face_error_702;
    public static final int save_cancelled = R.string.save_cancelled;
    public static final int verifyOtpFailed = R.string.verifyOtpFailed;

    /**
     * The private constructor keeps the class from being created; only the static fields are read.
     */
    private StringIds() {
    }
}
