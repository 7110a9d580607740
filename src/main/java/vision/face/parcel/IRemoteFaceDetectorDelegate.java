/*
 * Binder interface for a face detector. initialize sends a wrapped object's binder and options and
 * returns an int; detectFaces sends an optional Bundle, a VisionFrame and options and receives a
 * list of FaceInfo. The proxy marshals each call in a fixed order under transaction codes 1 and 2,
 * so the receiving side must read in that same order. asInterface returns the local object when
 * the binder lives in this process, otherwise a proxy.
 */
package vision.face.parcel;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;

import java.util.List;

public interface IRemoteFaceDetectorDelegate extends IInterface{

    int initialize(IObjectWrapper iObjectWrapper, DetectorOptions detectorOptions) throws RemoteException;

    List detectFaces(Bundle bundle, VisionFrame visionFrame, DetectorOptions detectorOptions) throws RemoteException;


    public static abstract class RemoteFaceDetectorStub extends Binder implements  IRemoteFaceDetectorDelegate{

        private static class RemoteFaceDetectorProxy implements IRemoteFaceDetectorDelegate {
            private IBinder remote;
            public static IRemoteFaceDetectorDelegate defaultImpl;

            RemoteFaceDetectorProxy(IBinder iBinder) {
                this.remote = iBinder;
            }


            @Override
            public IBinder asBinder() {
                return this.remote;
            }



            @Override
            public int initialize(IObjectWrapper iObjectWrapper, DetectorOptions detectorOptions) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.common.face.IRemoteFaceDetectorDelegate");
                    // A null wrapper is sent as a null binder.
                    IBinder iBinder = null;
                    if (iObjectWrapper != null) {
                        iBinder = iObjectWrapper.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    // Nullable parcelables go as a presence flag, 1 or 0, followed when 1 by the
                    // object's own fields; the receiver reads the flag first, so the two must stay
                    // paired.
                    if (detectorOptions != null) {
                        data.writeInt(1);
                        detectorOptions.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 1 selects initialize and code 2 selects detectFaces on the remote side;
                    // changing them would run a different method there. The default-implementation
                    // fallback applies only when transact returns false.
                    if (!this.remote.transact(1, data, reply, 0) && IRemoteFaceDetectorDelegate.RemoteFaceDetectorStub.getDefaultImpl() != null) {
                        return IRemoteFaceDetectorDelegate.RemoteFaceDetectorStub.getDefaultImpl().initialize(iObjectWrapper, detectorOptions);
                    }
                    reply.readException();
                    // The int result is read only after readException, which rethrows a remote
                    // failure first.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            /**
             * Arguments go in the order bundle, frame, options, each behind its own presence flag,
             * and each is written with flags 0.
             */
            @Override
            public List detectFaces(Bundle bundle, VisionFrame visionFrame, DetectorOptions detectorOptions) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.common.face.IRemoteFaceDetectorDelegate");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (visionFrame != null) {
                        data.writeInt(1);
                        visionFrame.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (detectorOptions != null) {
                        data.writeInt(1);
                        detectorOptions.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (!this.remote.transact(2, data, reply, 0) && RemoteFaceDetectorStub.getDefaultImpl() != null) {
                        return RemoteFaceDetectorStub.getDefaultImpl().detectFaces(bundle, visionFrame, detectorOptions);
                    }
                    reply.readException();
                    // Each element is rebuilt with FaceInfo.CREATOR; createTypedArrayList returns
                    // null when the remote side wrote a null list.
                    return reply.createTypedArrayList(FaceInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }


        /**
         * Returns the proxy's static defaultImpl, which both proxy methods consult when transact
         * returns false.
         */
        public static IRemoteFaceDetectorDelegate getDefaultImpl() {
            return RemoteFaceDetectorProxy.defaultImpl;
        }

        /**
         * A null binder gives null, and a local object of this type is returned as is, so no
         * parcelling happens for in-process calls.
         */
        public static IRemoteFaceDetectorDelegate asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.huawei.hms.ml.common.face.IRemoteFaceDetectorDelegate");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IRemoteFaceDetectorDelegate)) {
                return new RemoteFaceDetectorProxy(iBinder);
            }
            return (IRemoteFaceDetectorDelegate) queryLocalInterface;
        }

    }
}
