package my.bririlia.digitalid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import my.bririlia.signetclient.IdRes;

import org.robolectric.shadows.ShadowDialog;

/** What the Digital ID screens' tests share: waiting for the server's answers and reading dialogs. */
final class Screens {

    private Screens() {
    }

    /** Runs the main looper until the condition holds (the stand-in server answers on other threads). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for a new dialog and returns the text of its view with that id. */
    static String awaitDialog(Dialog before, int textId) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(textId)).getText().toString();
    }

    /** Reads the error dialog that the action opens, then closes it with its button. */
    static String errorAfter(Runnable action) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        String text = awaitDialog(before, IdRes.error_message);
        ShadowDialog.getLatestDialog().findViewById(IdRes.dialog_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }
}
