// Stand-in for HMS Core's face detector service (on the device, not served by any registry). The
// manifest names this class as the component answering DelegateLoader's action; it answers the
// binder transactions of IRemoteFaceCreator's and IRemoteFaceDetectorDelegate's proxies and finds
// faces as skin-coloured blobs in the frame's pixels (NV21 bytes or a bitmap).
package com.huawei.hms.ml.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;
import com.huawei.hms.feature.dynamic.ObjectWrapper;

import java.util.ArrayList;
import java.util.List;

import vision.face.parcel.DetectorOptions;

public class FaceDetectorCreator extends Binder {
    static final String CREATOR_DESCRIPTOR = "com.huawei.hms.ml.common.face.IRemoteFaceCreator";
    static final String DELEGATE_DESCRIPTOR = "com.huawei.hms.ml.common.face.IRemoteFaceDetectorDelegate";

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(CREATOR_DESCRIPTOR);
        reply.writeNoException();
        reply.writeStrongBinder(new DetectorDelegate());
        return true;
    }

    static final class DetectorDelegate extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == 1) {
                data.enforceInterface(DELEGATE_DESCRIPTOR);
                IBinder context = data.readStrongBinder();
                DetectorOptions options = data.readInt() != 0 ? DetectorOptions.CREATOR.createFromParcel(data) : null;
                reply.writeNoException();
                // Initialised with the application context and options, or refused.
                reply.writeInt(ObjectWrapper.unwrap(context) instanceof Context && options != null ? 0 : -1);
                return true;
            }
            if (code == 2) {
                data.enforceInterface(DELEGATE_DESCRIPTOR);
                if (data.readInt() != 0) {
                    Bundle.CREATOR.createFromParcel(data);
                }
                List<float[]> faces = new ArrayList<>();
                if (data.readInt() != 0) {
                    faces = findFaces(new ParcelReader(data));
                }
                reply.writeNoException();
                writeFaces(reply, faces);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    // Reads the frame fields by their ids: 3 format, 4 height, 5 width, 6 rotation (quarter turns),
    // 8 bytes, 10 bitmap.
    static List<float[]> findFaces(ParcelReader frame) {
        int format = frame.readInt(3, 0);
        int height = frame.readInt(4, 0);
        int width = frame.readInt(5, 0);
        int rotation = frame.readInt(6, 0) * 90;
        byte[] bytes = frame.createByteArray(8, null);
        Bitmap bitmap = frame.readParcelable(10, Bitmap.CREATOR, null);
        frame.finish();
        if (format == ImageFormat.NV21 && bytes != null && width > 0 && height > 0
                && bytes.length >= width * height * 3 / 2) {
            return SkinBlobFinder.fromNv21(bytes, width, height).find(rotation);
        }
        if (bitmap != null) {
            return SkinBlobFinder.fromBitmap(bitmap).find(rotation);
        }
        return new ArrayList<>();
    }

    /**
     * Writes the faces as a typed FaceInfo list: id 3 tracking id, 4 width, 5 height, 6 to 8
     * eulerX, eulerY, eulerZ, 9 and 10 leftEyeOpenProbability and rightEyeOpenProbability, 12
     * smilingProbability (FaceInfo's fields of these names), 21 position (the top-left corner), 22
     * and 23 empty landmark and contour lists.
     */
    static void writeFaces(Parcel reply, List<float[]> faces) {
        reply.writeInt(faces.size());
        for (int i = 0; i < faces.size(); i++) {
            float[] box = faces.get(i);
            reply.writeInt(1);
            ParcelWriter writer = new ParcelWriter(reply);
            int header = writer.beginObjectHeader();
            writer.writeInt(2, i);
            writer.writeInt(3, i);
            writer.writeFloat(4, box[2]);
            writer.writeFloat(5, box[3]);
            writer.writeFloat(6, box[4]);
            writer.writeFloat(7, box[5]);
            writer.writeFloat(8, box[6]);
            writer.writeFloat(9, box[7]);
            writer.writeFloat(10, box[8]);
            writer.writeFloat(12, box[9]);
            writer.writeParcelable(21, new PointF(box[0], box[1]), 0, false);
            writer.writeTypedList(22, new ArrayList<PointF>(), false);
            writer.writeTypedList(23, new ArrayList<PointF>(), false);
            writer.finishObjectHeader(header);
        }
    }
}
