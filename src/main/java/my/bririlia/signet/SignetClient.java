package my.bririlia.signet;

import android.app.Activity;
import android.content.Context;

import java.io.File;

/**
 * The app's token library. The token store is a folder under the app's files: the user's private
 * key sealed with the PIN (user.key, an encrypted PKCS#8 PEM that onboarding puts there), and once
 * a certificate is stored, the client certificate (client.pem) with the proxy certificate and its
 * key (proxy.pem, proxy.key).
 */
public final class SignetClient {

    static final String USER_KEY = "user.key";
    static final String CLIENT_CERT = "client.pem";
    static final String PROXY_CERT = "proxy.pem";
    static final String PROXY_KEY = "proxy.key";

    private static File store;

    private SignetClient() {
    }

    /** Points the library at the token store of the running package. */
    public static void writePackagePath(Context context, Activity activity) {
        store = new File(context.getFilesDir(), activity.getPackageName() + ".token");
    }

    /** 2 when a client certificate is stored, 1 when only the user's key is there, 0 otherwise. */
    public static int getStatus() {
        if (store == null || !new File(store, USER_KEY).isFile()) return 0;
        return new File(store, CLIENT_CERT).isFile() ? 2 : 1;
    }

    /** Empties the token store. */
    public static void reset() {
        File[] files = store == null ? null : store.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
    }
}
