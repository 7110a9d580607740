package app.host;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Holds the application context and the delegate that a remote module's creator binder made.
 */
public abstract class DelegateHost {
    private Context context;
    private volatile IInterface delegate;

    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public IInterface getDelegate() {
        return this.delegate;
    }

    public void setDelegate(IInterface delegate) {
        this.delegate = delegate;
    }

    // Asks the module's creator binder for the delegate this host holds.
    public abstract IInterface createDelegate(IBinder creator) throws RemoteException;

    /**
     * Marks what reports to a detector host.
     */
    public interface DetectorListener {
    }
}
