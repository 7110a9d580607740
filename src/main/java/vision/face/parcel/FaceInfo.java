/*
 * Holds one detected face: head size and Euler angles, expression and attribute probabilities,
 * mouth coordinates, and lists of landmarks, contours and 2D and 3D points. Nested data is
 * parcelled too: landmarks and contours are safe parcels of their own, and the point lists use the
 * PointF or Point3dF creators. The parcel constructor reads each id with a default, and
 * writeToParcel writes back every field.
 */
package vision.face.parcel;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.AbstractSafeParcelable;
import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

import java.util.List;

/**
 * One detected face, as returned by detectFaces. Ids 2 to 32 pair each value with the same id in
 * writeToParcel. The ids do not follow declaration order (moustacheProbability is 24, age is 20),
 * so match fields by id, not by position.
 */
public class FaceInfo extends AbstractSafeParcelable {
    public int faceId;
    public int trackingId;
    public float width;
    public float height;
    /**
     * Head rotation angles under ids 6 to 8, each 0 when missing.
     */
    public float eulerX;
    public float eulerY;
    public float eulerZ;
    public float leftEyeOpenProbability;
    public float rightEyeOpenProbability;
    public float neutralProbability;
    /**
     * smilingProbability through hatProbability take ids 12 to 19 in declaration order.
     */
    public float smilingProbability;
    public float disgustProbability;
    public float surpriseProbability;
    public float sadProbability;
    public float angryProbability;
    public float fearProbability;
    public float sunGlassProbability;
    public float hatProbability;
    /**
     * Declared among the probabilities but parcelled after the lists, under ids 24 and 25.
     */
    public float moustacheProbability;
    public float sexProbability;

    /**
     * Parcelled under ids 27 to 29, right after mouthPoints at 26.
     */
    public float mouthBottomX;
    public float mouthBottomY;
    public float mouthRightX;
    public PointF position;
    /**
     * Raw lists; their element types come from the creators used when reading: FaceLandmark,
     * FaceContour, PointF, Point3dF, Point3dF and PointF, in declaration order.
     */
    public List landmarks;
    public List contours;
    public List mouthPoints;
    public List landmarkPoints3d;
    public List contourPoints3d;
    public List contourPoints2d;
    public int age;
    /**
     * detectFaces uses this creator to rebuild each FaceInfo from the reply.
     */
    public static final Parcelable.Creator<FaceInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public FaceInfo createFromParcel(Parcel parcel) {
            return new FaceInfo(parcel);
        }

        @Override
        public FaceInfo[] newArray(int i) {
            return new FaceInfo[i];
        }
    };

    /**
     * Reads ids in ascending order from 2 to 32, then calls finish; a new field needs an unused id
     * here and the same id in writeToParcel.
     */
    public FaceInfo(Parcel parcel) {
        // The reads below overwrite these with the same defaults. A missing field yields -1 for
        // faceId, leftEyeOpenProbability, rightEyeOpenProbability and neutralProbability, unlike the
        // 0 used for the other numbers.
        this.faceId = -1;
        this.leftEyeOpenProbability = -1.0f;
        this.rightEyeOpenProbability = -1.0f;
        this.neutralProbability = -1.0f;
        ParcelReader parcelReader = new ParcelReader(parcel);
        this.faceId = parcelReader.readInt(2, -1);
        this.trackingId = parcelReader.readInt(3, 0);
        this.width = parcelReader.readFloat(4, 0.0f);
        this.height = parcelReader.readFloat(5, 0.0f);
        this.eulerX = parcelReader.readFloat(6, 0.0f);
        this.eulerY = parcelReader.readFloat(7, 0.0f);
        this.eulerZ = parcelReader.readFloat(8, 0.0f);
        this.leftEyeOpenProbability = parcelReader.readFloat(9, -1.0f);
        this.rightEyeOpenProbability = parcelReader.readFloat(10, -1.0f);
        this.neutralProbability = parcelReader.readFloat(11, -1.0f);
        this.smilingProbability = parcelReader.readFloat(12, 0.0f);
        this.disgustProbability = parcelReader.readFloat(13, 0.0f);
        this.surpriseProbability = parcelReader.readFloat(14, 0.0f);
        this.sadProbability = parcelReader.readFloat(15, 0.0f);
        this.angryProbability = parcelReader.readFloat(16, 0.0f);
        this.fearProbability = parcelReader.readFloat(17, 0.0f);
        this.sunGlassProbability = parcelReader.readFloat(18, 0.0f);
        this.hatProbability = parcelReader.readFloat(19, 0.0f);
        this.age = parcelReader.readInt(20, 0);
        // Object fields default to null when their id is absent. So position and every list may
        // be null after reading.
        this.position = parcelReader.readParcelable(21, PointF.CREATOR, null);
        this.landmarks = parcelReader.createTypedList(22, FaceLandmark.CREATOR, null);
        this.contours = parcelReader.createTypedList(23, FaceContour.CREATOR, null);
        this.moustacheProbability = parcelReader.readFloat(24, 0.0f);
        this.sexProbability = parcelReader.readFloat(25, 0.0f);
        this.mouthPoints = parcelReader.createTypedList(26, PointF.CREATOR, null);
        this.mouthBottomX = parcelReader.readFloat(27, 0.0f);
        this.mouthBottomY = parcelReader.readFloat(28, 0.0f);
        this.mouthRightX = parcelReader.readFloat(29, 0.0f);
        this.landmarkPoints3d = parcelReader.createTypedList(30, Point3dF.CREATOR, null);
        this.contourPoints3d = parcelReader.createTypedList(31, Point3dF.CREATOR, null);
        this.contourPoints2d = parcelReader.createTypedList(32, PointF.CREATOR, null);
        parcelReader.finish();
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelWriter parcelWriter = new ParcelWriter(parcel);
        int beginObjectHeader = parcelWriter.beginObjectHeader();
        parcelWriter.writeInt(2, this.faceId);
        parcelWriter.writeInt(3, this.trackingId);
        parcelWriter.writeFloat(4, this.width);
        parcelWriter.writeFloat(5, this.height);
        parcelWriter.writeFloat(6, this.eulerX);
        parcelWriter.writeFloat(7, this.eulerY);
        parcelWriter.writeFloat(8, this.eulerZ);
        parcelWriter.writeFloat(9, this.leftEyeOpenProbability);
        parcelWriter.writeFloat(10, this.rightEyeOpenProbability);
        parcelWriter.writeFloat(11, this.neutralProbability);
        parcelWriter.writeFloat(12, this.smilingProbability);
        parcelWriter.writeFloat(13, this.disgustProbability);
        parcelWriter.writeFloat(14, this.surpriseProbability);
        parcelWriter.writeFloat(15, this.sadProbability);
        parcelWriter.writeFloat(16, this.angryProbability);
        parcelWriter.writeFloat(17, this.fearProbability);
        parcelWriter.writeFloat(18, this.sunGlassProbability);
        parcelWriter.writeFloat(19, this.hatProbability);
        parcelWriter.writeInt(20, this.age);
        parcelWriter.writeParcelable(21, this.position, i, false);
        parcelWriter.writeTypedList(22, this.landmarks, false);
        parcelWriter.writeTypedList(23, this.contours, false);
        parcelWriter.writeFloat(24, this.moustacheProbability);
        parcelWriter.writeFloat(25, this.sexProbability);
        parcelWriter.writeTypedList(26, this.mouthPoints, false);
        parcelWriter.writeFloat(27, this.mouthBottomX);
        parcelWriter.writeFloat(28, this.mouthBottomY);
        parcelWriter.writeFloat(29, this.mouthRightX);
        parcelWriter.writeTypedList(30, this.landmarkPoints3d, false);
        parcelWriter.writeTypedList(31, this.contourPoints3d, false);
        parcelWriter.writeTypedList(32, this.contourPoints2d, false);
        parcelWriter.finishObjectHeader(beginObjectHeader);
    }

    
}
