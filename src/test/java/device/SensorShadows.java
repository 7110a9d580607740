/*
 * Replaces BiometricPrompt.authenticate and BiometricManager.canAuthenticate under Robolectric so
 * that both consult FingerprintSensor. An authenticate call registers a listener with
 * FingerprintSensor. That listener turns each sensor event into the matching
 * AuthenticationCallback call, posted through the executor the caller supplied.
 */
package device;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Wires the platform's BiometricPrompt and BiometricManager to the {@link FingerprintSensor} stand-in,
 * keeping the prompt's CryptoObject in the result (Robolectric's own shadow hands back none).
 */
public final class SensorShadows {

    private SensorShadows() {
    }

    @Implements(BiometricPrompt.class)
    public static class Prompt {
        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
                                    BiometricPrompt.AuthenticationCallback callback) {
            FingerprintSensor.Listener listener = new FingerprintSensor.Listener() {
                @Override
                public void onMatch() {
                    // AuthenticationResult is built by reflection from the caller's CryptoObject,
                    // which is null when the two-argument overload was used, and the biometric
                    // result type.
                    BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                            ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                            ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
                    executor.execute(() -> callback.onAuthenticationSucceeded(result));
                }

                @Override
                public void onNoMatch() {
                    executor.execute(callback::onAuthenticationFailed);
                }

                @Override
                public void onLockout() {
                    // Lockout arrives as onAuthenticationError with BIOMETRIC_ERROR_LOCKOUT,
                    // unlike a mismatch, which only calls onAuthenticationFailed.
                    executor.execute(() -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts"));
                }
            };
            // Cancelling the signal removes this listener from FingerprintSensor, so later sensor
            // events no longer reach the callback.
            cancel.setOnCancelListener(() -> FingerprintSensor.stopListening(listener));
            FingerprintSensor.listen(listener);
        }

        @Implementation
        protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            // This overload has no CryptoObject and forwards null, so its success result carries
            // none.
            authenticate(null, cancel, executor, callback);
        }
    }

    @Implements(BiometricManager.class)
    public static class Manager {
        @Implementation
        protected int canAuthenticate(int authenticators) {
            if (!FingerprintSensor.hasEnrolled()) {
                return BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
            }
            return FingerprintSensor.isLockedOut() ? BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE : BiometricManager.BIOMETRIC_SUCCESS;
        }
    }
}
