package device;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the device's fingerprint sensor (a strong biometric). Fingers are enrolled by name; a
 * prompt listens while it is shown, and a finger put on the sensor matches when it is enrolled. A
 * match lets the key store operations waiting for it finish ({@link StandInKeyStore}). Five misses
 * in a row lock the sensor out for 30 seconds, as the platform does.
 */
public final class FingerprintSensor {

    public interface Listener {
        void onMatch();

        void onNoMatch();

        void onLockout();
    }

    static final int MAX_MISSES = 5;
    static final long LOCKOUT_MILLIS = 30_000;

    private static final Set<String> enrolled = new HashSet<>();
    private static Listener listener;
    private static int misses;
    private static long lockedUntil;

    private FingerprintSensor() {
    }

    public static synchronized void enroll(String finger) {
        enrolled.add(finger);
    }

    /** Back to a sensor with no fingers enrolled and no lock-out. */
    public static synchronized void reset() {
        enrolled.clear();
        listener = null;
        misses = 0;
        lockedUntil = 0;
    }

    public static synchronized boolean hasEnrolled() {
        return !enrolled.isEmpty();
    }

    public static synchronized boolean isLockedOut() {
        return System.currentTimeMillis() < lockedUntil;
    }

    /** A prompt starts listening; while locked out it is told so at once. */
    public static synchronized void listen(Listener l) {
        if (isLockedOut()) {
            listener = null;
            l.onLockout();
        } else {
            listener = l;
        }
    }

    public static synchronized void stopListening(Listener l) {
        if (listener == l) {
            listener = null;
        }
    }

    /** A finger put on the sensor; nothing happens when no prompt listens. */
    public static synchronized void touch(String finger) {
        Listener l = listener;
        if (l == null) {
            return;
        }
        if (enrolled.contains(finger)) {
            misses = 0;
            listener = null;
            StandInKeyStore.authorizeWaiting();
            l.onMatch();
        } else if (++misses >= MAX_MISSES) {
            misses = 0;
            lockedUntil = System.currentTimeMillis() + LOCKOUT_MILLIS;
            listener = null;
            l.onLockout();
        } else {
            l.onNoMatch();
        }
    }
}
