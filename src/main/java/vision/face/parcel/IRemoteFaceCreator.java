/*
 * Binder interface whose single call returns a face detector delegate. asInterface hands back the
 * object itself when the binder is local, otherwise a proxy that writes the interface token, sends
 * transaction 1 and turns the returned binder into an IRemoteFaceDetectorDelegate.
 */
package vision.face.parcel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteFaceCreator extends IInterface {
    IRemoteFaceDetectorDelegate createDetectorDelegate() throws RemoteException;

    public static abstract class RemoteFaceCreatorStub extends Binder implements IRemoteFaceCreator {

        private static class RemoteFaceCreatorProxy implements IRemoteFaceCreator {
            private IBinder remote;
            public static IRemoteFaceCreator defaultImpl;
            RemoteFaceCreatorProxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public IRemoteFaceDetectorDelegate createDetectorDelegate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.common.face.IRemoteFaceCreator");
                    // When transact returns false and a default implementation is set, the call
                    // goes to that implementation instead. Otherwise the reply is read, and
                    // readException rethrows any exception the remote side reported.
                    if (!this.remote.transact(1, data, reply, 0) && IRemoteFaceCreator.RemoteFaceCreatorStub.getDefaultImpl() != null) {
                        return IRemoteFaceCreator.RemoteFaceCreatorStub.getDefaultImpl().createDetectorDelegate();
                    }
                    reply.readException();
                    return IRemoteFaceDetectorDelegate.RemoteFaceDetectorStub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

        public static IRemoteFaceCreator asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.huawei.hms.ml.common.face.IRemoteFaceCreator");
            // A local object of another type under this descriptor also gets a proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IRemoteFaceCreator)) {
                return new RemoteFaceCreatorProxy(iBinder);
            }
            return (IRemoteFaceCreator) queryLocalInterface;
        }

        public static IRemoteFaceCreator getDefaultImpl() {
            return RemoteFaceCreatorProxy.defaultImpl;
        }
    }

}
