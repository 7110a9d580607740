/*
 * Starts one named activity against StandInServer, lets the main looper run for a while, and
 * prints what the screen shows and what it produced. Before launching, it installs StandInKeyStore
 * and grants every permission the manifest requests. Given a face image, it also opens an SDK
 * session through EkycClient and registers the image's path. After the wait it reports visible
 * texts, open dialogs, the next started activity, the result code and extras and the SDK result,
 * saves a PNG of the window under target/launch, and then stops the server.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import callback.EkycCallback;
import device.SensorShadows;
import device.StandInKeyStore;
import ekycsdk.EkycClient;
import server.StandInServer;

/**
 * Starts one activity under Robolectric, as the README says:
 * mvn -B test -Dtest=Launch -Dlaunch.activity=CLASS [-Dlaunch.action=ACTION] [-Dlaunch.extras='k=v;flag=true']
 * [-Dlaunch.wait=SECONDS] [-Dlaunch.face=IMAGE]. Not a test of its own: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SensorShadows.Prompt.class, SensorShadows.Manager.class})
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity");
        // Without launch.activity the method returns at once, so an ordinary test run passes
        // through it doing nothing.
        if (name == null) {
            System.out.println("launch.activity is not set");
            return;
        }
        System.out.println("stand-in server: " + StandInServer.start());
        StandInKeyStore.install();
        // A person who starts a screen accepts its prompts: grant what the manifest asks for.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String face = System.getProperty("launch.face");
        if (face != null) {
            // The calling app's part of the e-verification SDK: initialise, open a session, hand over the reference face.
            new EkycClient().initialize(app, "launch", "https://ekyc.invalid/");
            // A one-element array lets the anonymous callback hand back its message. null means
            // neither callback has run yet.
            String[] opened = new String[1];
            EkycClient.prepare(new EkycCallback() {
                @Override
                public void onSuccess(Object json) {
                    opened[0] = "session: " + json;
                }

                @Override
                public void onError(String error) {
                    opened[0] = "session refused: " + error;
                }
            });
            // The main looper is idled every 50 ms, and the loop ends only once one of the two
            // callbacks has answered.
            while (opened[0] == null) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println(opened[0]);
            // The face image's absolute path is registered only after the session has answered,
            // whether it was opened or refused.
            core.AppConstants.setFacePath(new File(face).getAbsolutePath(), "");
        }
        // An unset launch.action gives an intent with a null action.
        Intent intent = new Intent(System.getProperty("launch.action"));
        String extras = System.getProperty("launch.extras", "");
        // Each ';'-separated pair is split at its first '='. For example, 'k=v;flag=true;=x;bad'
        // stores the string v under k and boolean true under flag, and skips '=x' (empty key) and
        // 'bad' (no '=').
        for (String pair : extras.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            // The key is trimmed but the value is not, so 'k= v' stores ' v'. Only the exact words
            // true and false become booleans, so True stays a string.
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
        // launch.wait is in seconds and may be fractional: the default 3 gives 3000 ms, and 0.5
        // gives 500 ms.
        long until = System.currentTimeMillis() + (long) (1000 * Double.parseDouble(System.getProperty("launch.wait", "3")));
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs whatever was posted during the final sleep.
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
        // Only the first started activity not yet consumed is reported. It is named by its
        // component class, or by its action when it has no component.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            String what = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            System.out.println("== started: " + what + " " + started.getExtras());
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
        // A window that was never laid out has zero size and gets no screenshot. Under the native
        // graphics mode set on the class, draw produces real pixels.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The file is named after the activity's simple class name, so launching the same
            // class again overwrites it.
            File file = new File("target/launch/" + type.getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + file.getAbsolutePath());
        }
        StandInServer.stop();
    }

    // Walks the view tree depth first and prints each visible TextView, buttons included. It
    // prints the text, marked (disabled) when the view is disabled, or otherwise the hint in
    // brackets. A view that is not VISIBLE hides its whole subtree, and every line uses the same
    // indent, so the output is a flat list.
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
