/*
 * Checks that ThrowableCompat.addSuppressed attaches the second exception to the first one's
 * suppressed list, and that it rejects a null exception with NullPointerException.
 */
package compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric, so that the look-up of android.os.Build leaves no failed class behind for later tests.
@RunWith(RobolectricTestRunner.class)
public class ThrowableCompatTest {

    @Test
    public void addSuppressedRecordsTheExceptionOnTheCause() {
        IllegalStateException cause = new IllegalStateException("write failed");
        RuntimeException closing = new RuntimeException("close failed");
        new ThrowableCompat().addSuppressed(cause, closing);
        // getSuppressed must hold exactly the one closing exception.
        assertArrayEquals(new Throwable[] {closing}, cause.getSuppressed());

        try {
            // A null second argument must throw NullPointerException instead of being recorded.
            new ThrowableCompat().addSuppressed(cause, null);
            fail("null exception accepted");
        } catch (NullPointerException expected) {
        }
    }
}
