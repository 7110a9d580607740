/*
 * The single process-wide DelegateHost for the face detector: createDelegate wraps the module's
 * creator binder as IRemoteFaceCreator and asks it for the detector delegate.
 */
package app.util;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.host.DelegateHost;
import vision.face.parcel.IRemoteFaceCreator;

/**
 * The host of the face detector delegate, made through the detector service's
 * IRemoteFaceCreator.
 */
public final class DelegateRegistry extends DelegateHost {
    private static final DelegateRegistry INSTANCE = new DelegateRegistry();

    private DelegateRegistry() {
    }

    public static DelegateRegistry getInstance() {
        return INSTANCE;
    }

    @Override
    public IInterface createDelegate(IBinder creator) throws RemoteException {
        IRemoteFaceCreator faceCreator = IRemoteFaceCreator.RemoteFaceCreatorStub.asInterface(creator);
        // When asInterface yields null the result is null, which DelegateLoader treats as no
        // delegate.
        return faceCreator == null ? null : faceCreator.createDetectorDelegate();
    }
}
