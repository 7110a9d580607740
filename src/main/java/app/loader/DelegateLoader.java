/*
 * Resolves the service that handles ACTION_FACE_DETECTOR and loads that service's class in the
 * owning package's context. It instantiates the class as an IBinder and passes it to the host's
 * createDelegate, storing the result in the host. The single instance serialises bind, and a host
 * that already holds a delegate is left unchanged. Any failure is logged and leaves the host
 * without a delegate, so a later bind can try again.
 */
package app.loader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.util.Log;

import app.host.DelegateHost;

/**
 * Finds the detector module by the component that answers its action, loads the module's
 * creator class by that component's name and hands its binder to the host.
 */
public final class DelegateLoader {
    private static final String TAG = "DelegateLoader";
    public static final String ACTION_FACE_DETECTOR = "com.huawei.hms.ml.face.FACE_DETECTOR";

    private static final DelegateLoader INSTANCE = new DelegateLoader();

    private DelegateLoader() {
    }

    public static DelegateLoader getInstance() {
        return INSTANCE;
    }

    private ComponentName findModule(Context context) {
        ResolveInfo info = context.getPackageManager().resolveService(new Intent(ACTION_FACE_DETECTOR), 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    public boolean isAvailable(Context context, DelegateHost host) {
        return findModule(context) != null;
    }

    // Binds once; a host that already holds a delegate keeps it.
    public synchronized void bind(Context context, DelegateHost host) {
        if (host.getDelegate() != null) {
            return;
        }
        ComponentName module = findModule(context);
        if (module == null) {
            Log.w(TAG, "no face detector module");
            return;
        }
        try {
            // Uses the app's own context when the module is in this package; otherwise it uses a
            // package context that includes the module's code, so its class loader can load the
            // class.
            Context moduleContext = module.getPackageName().equals(context.getPackageName()) ? context
                    : context.createPackageContext(module.getPackageName(),
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            // The service class must be an IBinder with an accessible no-argument constructor; it
            // is created directly, not bound as a service.
            IBinder creator = (IBinder) moduleContext.getClassLoader().loadClass(module.getClassName())
                    .getDeclaredConstructor().newInstance();
            // A null from createDelegate leaves the host empty, so the next bind tries again.
            host.setDelegate(host.createDelegate(creator));
        } catch (Exception e) {
            Log.e(TAG, "bind failed: " + e);
        }
    }
}
