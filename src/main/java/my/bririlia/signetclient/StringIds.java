package my.bririlia.signetclient;

/** Strings the app's screens show. */
public final class StringIds {
    public static final int storecert_title = R.string.storecert_title;
    public static final int storecert_message = R.string.storecert_message;
    public static final int storecert_message_self = R.string.storecert_message_self;
    public static final int submitcert_title = R.string.submitcert_title;
    public static final int submitcert_message = R.string.submitcert_message;
    public static final int submitcert_message_self = R.string.submitcert_message_self;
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
    public static final int confirm = R.string.confirm;
    public static final int cancel = R.string.cancel;

    private StringIds() {
    }
}
