/*
 * Supplies Throwable.addSuppressed to Kotlin's platform hooks, guarded by the Android API level,
 * which is read once through reflection. When Build.VERSION.SDK_INT cannot be read, as when
 * running off Android, the level counts as unknown and the native call is used.
 */
package compat;

import java.lang.reflect.Field;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public class ThrowableCompat extends PlatformImplementations {
    // Android SDK level read by reflection, or null when unavailable
    private static final class SdkIntHolder {
        public static final SdkIntHolder INSTANCE = new SdkIntHolder();
        /**
         * Null when the class or field is missing, when the value is not an Integer, or when it is
         * 0 or less.
         */
        public static final Integer SDK_INT;

        static {
            Integer sdkInt;
            try {
                Class cls = Class.forName("android.os.Build$VERSION");
                Field field = cls.getField("SDK_INT");
                Object obj = field.get(null);
                if (obj instanceof Integer) {
                    sdkInt = (Integer) obj;
                } else {
                    sdkInt = null;
                }
            } catch (Throwable th) {
                sdkInt = null;
            }
            SDK_INT = (sdkInt == null || sdkInt.intValue() <= 0) ? null : sdkInt;
        }
    }

    private final boolean isSdkAtLeast(int sdk) {
        Integer sdkInt = SdkIntHolder.SDK_INT;
        // An unknown level counts as new enough: null gives true, while 18 checked against 19
        // gives false.
        if (sdkInt != null && sdkInt.intValue() < sdk) {
            return false;
        }
        return true;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }
}
