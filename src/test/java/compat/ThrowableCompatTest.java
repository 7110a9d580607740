package compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ThrowableCompatTest {

    @Test
    public void addSuppressedRecordsTheExceptionOnTheCause() {
        IllegalStateException cause = new IllegalStateException("write failed");
        RuntimeException closing = new RuntimeException("close failed");
        new ThrowableCompat().addSuppressed(cause, closing);
        assertArrayEquals(new Throwable[] {closing}, cause.getSuppressed());

        try {
            new ThrowableCompat().addSuppressed(cause, null);
            fail("null exception accepted");
        } catch (NullPointerException expected) {
        }
    }
}
