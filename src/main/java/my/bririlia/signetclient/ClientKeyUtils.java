/*
 * Issues each calling package a random session key and keeps it, and its digest, in one private
 * preferences file under per-package keys. Values are kept only after a caller passes them to
 * storeKey and storeDigest; until then getAppKey and getExpectedHash give "" for that package.
 */
package my.bririlia.signetclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** The session key issued to each calling package, and its digest. */
public final class ClientKeyUtils {

    /**
     * The key and the digest for the same package sit in this one file, kept apart only by the
     * "key." and "digest." prefixes.
     */
    private static final String PREFS = "SignetClient_Keys";
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private ClientKeyUtils() {
    }

    /**
     * 32 random bytes give 43 Base64 characters, since no padding is added; the context is not
     * read.
     */
    public static String newSessionKey(Context context) {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, FLAGS);
    }

    /** SHA-256 of the key, URL-safe Base64 (so it holds no dot). */
    public static String digestKey(String key) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(key.getBytes()), FLAGS);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void storeKey(Context context, String callingPackage, String key) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // getAppKey straight after sees the new key.
        prefs(context).edit().putString("key." + callingPackage, key).apply();
    }

    public static String getAppKey(Context context, String callingPackage) {
        return prefs(context).getString("key." + callingPackage, "");
    }

    public static void storeDigest(Context context, String callingPackage, String digest) {
        prefs(context).edit().putString("digest." + callingPackage, digest).apply();
    }

    public static String getExpectedHash(Context context, String callingPackage) {
        return prefs(context).getString("digest." + callingPackage, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
