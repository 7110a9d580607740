package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import device.SensorShadows;
import device.StandInKeyStore;
import server.StandInServer;

/**
 * Starts one activity under Robolectric, as the README says:
 * mvn -B test -Dtest=Launch -Dlaunch.activity=CLASS [-Dlaunch.action=ACTION] [-Dlaunch.extras='k=v;flag=true']
 * [-Dlaunch.wait=SECONDS]. Not a test of its own: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SensorShadows.Prompt.class, SensorShadows.Manager.class})
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity");
        if (name == null) {
            System.out.println("launch.activity is not set");
            return;
        }
        System.out.println("stand-in server: " + StandInServer.start());
        StandInKeyStore.install();
        Intent intent = new Intent(System.getProperty("launch.action"));
        String extras = System.getProperty("launch.extras", "");
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1);
            if ("true".equals(value) || "false".equals(value)) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        long until = System.currentTimeMillis() + (long) (1000 * Double.parseDouble(System.getProperty("launch.wait", "3")));
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== screen: " + name);
        View root = activity.getWindow().getDecorView();
        printTexts(root, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog open");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("== started: " + started.getComponent().getClassName() + " " + started.getExtras());
        }
        System.out.println("== finishing: " + activity.isFinishing());
        System.out.println("== result code: " + shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bundle bundle = result == null ? null : result.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                System.out.println("  " + key + " = " + bundle.get(key));
            }
        }
        if (core.AppConstants.getResult() != null) {
            System.out.println("== SDK result: " + core.AppConstants.getResult());
        }
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/launch/" + type.getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + file.getAbsolutePath());
        }
        StandInServer.stop();
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text + (view.isEnabled() ? "" : " (disabled)"));
            } else if (hint != null && hint.length() > 0) {
                System.out.println(indent + "[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
