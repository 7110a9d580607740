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
 * writeToParcel. The ids do not follow declaration order (leftCheekX is 24, landmarkType is 20),
 * so match fields by id, not by position.
 */
public class FaceInfo extends AbstractSafeParcelable {
    public int faceId;
    public int trackingId;
    public float leftEyeOpenProbability;
    public float rightEyeOpenProbability;
    public float smilingProbability;
    public float headEulerAngleX;
    public float headEulerAngleY;
    public float headEulerAngleZ;
    public float boundingBoxLeft;
    public float boundingBoxTop;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float noseBaseX;
    public float noseBaseY;
    public float leftEyeX;
    public float leftEyeY;
    public float rightEyeX;
    public float rightEyeY;
    public float leftCheekX;
    public float leftCheekY;

    public float mouthBottomX;
    public float mouthBottomY;
    public float mouthRightX;
    public PointF centerPoint;
    public List landmarks;
    public List contours;
    public List mouthPoints;
    public List landmarkPoints3d;
    public List contourPoints3d;
    public List contourPoints2d;
    public int landmarkType;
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

    public FaceInfo(Parcel parcel) {
        // The reads below overwrite these with the same defaults. A missing field yields -1 for
        // faceId, headEulerAngleZ, boundingBoxLeft and boundingBoxTop, unlike the 0 used for the
        // other numbers.
        this.faceId = -1;
        this.headEulerAngleZ = -1.0f;
        this.boundingBoxLeft = -1.0f;
        this.boundingBoxTop = -1.0f;
        ParcelReader parcelReader = new ParcelReader(parcel);
        this.faceId = parcelReader.readInt(2, -1);
        this.trackingId = parcelReader.readInt(3, 0);
        this.leftEyeOpenProbability = parcelReader.readFloat(4, 0.0f);
        this.rightEyeOpenProbability = parcelReader.readFloat(5, 0.0f);
        this.smilingProbability = parcelReader.readFloat(6, 0.0f);
        this.headEulerAngleX = parcelReader.readFloat(7, 0.0f);
        this.headEulerAngleY = parcelReader.readFloat(8, 0.0f);
        this.headEulerAngleZ = parcelReader.readFloat(9, -1.0f);
        this.boundingBoxLeft = parcelReader.readFloat(10, -1.0f);
        this.boundingBoxTop = parcelReader.readFloat(11, -1.0f);
        this.boundingBoxWidth = parcelReader.readFloat(12, 0.0f);
        this.boundingBoxHeight = parcelReader.readFloat(13, 0.0f);
        this.noseBaseX = parcelReader.readFloat(14, 0.0f);
        this.noseBaseY = parcelReader.readFloat(15, 0.0f);
        this.leftEyeX = parcelReader.readFloat(16, 0.0f);
        this.leftEyeY = parcelReader.readFloat(17, 0.0f);
        this.rightEyeX = parcelReader.readFloat(18, 0.0f);
        this.rightEyeY = parcelReader.readFloat(19, 0.0f);
        this.landmarkType = parcelReader.readInt(20, 0);
        // Object fields default to null when their id is absent. So centerPoint and every list may
        // be null after reading.
        this.centerPoint = parcelReader.readParcelable(21, PointF.CREATOR, null);
        // The creator used for each list must match the element type written. landmarks holds
        // FaceLandmark, contours holds FaceContour, the 3d lists hold Point3dF, and mouthPoints
        // and contourPoints2d hold PointF.
        this.landmarks = parcelReader.createTypedList(22, FaceLandmark.CREATOR, null);
        this.contours = parcelReader.createTypedList(23, FaceContour.CREATOR, null);
        this.leftCheekX = parcelReader.readFloat(24, 0.0f);
        this.leftCheekY = parcelReader.readFloat(25, 0.0f);
        this.mouthPoints = parcelReader.createTypedList(26, PointF.CREATOR, null);
        this.mouthBottomX = parcelReader.readFloat(27, 0.0f);
        this.mouthBottomY = parcelReader.readFloat(28, 0.0f);
        this.mouthRightX = parcelReader.readFloat(29, 0.0f);
        this.landmarkPoints3d = parcelReader.createTypedList(30, Point3dF.CREATOR, null);
        this.contourPoints3d = parcelReader.createTypedList(31, Point3dF.CREATOR, null);
        this.contourPoints2d = parcelReader.createTypedList(32, PointF.CREATOR, null);
        parcelReader.finish();
    }


    /**
     * Every field must be written under the same id the constructor reads. A new field needs an
     * unused id on both sides.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelWriter parcelWriter = new ParcelWriter(parcel);
        int beginObjectHeader = parcelWriter.beginObjectHeader();
        parcelWriter.writeInt(2, this.faceId);
        parcelWriter.writeInt(3, this.trackingId);
        parcelWriter.writeFloat(4, this.leftEyeOpenProbability);
        parcelWriter.writeFloat(5, this.rightEyeOpenProbability);
        parcelWriter.writeFloat(6, this.smilingProbability);
        parcelWriter.writeFloat(7, this.headEulerAngleX);
        parcelWriter.writeFloat(8, this.headEulerAngleY);
        parcelWriter.writeFloat(9, this.headEulerAngleZ);
        parcelWriter.writeFloat(10, this.boundingBoxLeft);
        parcelWriter.writeFloat(11, this.boundingBoxTop);
        parcelWriter.writeFloat(12, this.boundingBoxWidth);
        parcelWriter.writeFloat(13, this.boundingBoxHeight);
        parcelWriter.writeFloat(14, this.noseBaseX);
        parcelWriter.writeFloat(15, this.noseBaseY);
        parcelWriter.writeFloat(16, this.leftEyeX);
        parcelWriter.writeFloat(17, this.leftEyeY);
        parcelWriter.writeFloat(18, this.rightEyeX);
        parcelWriter.writeFloat(19, this.rightEyeY);
        parcelWriter.writeInt(20, this.landmarkType);
        parcelWriter.writeParcelable(21, this.centerPoint, i, false);
        parcelWriter.writeTypedList(22, this.landmarks, false);
        parcelWriter.writeTypedList(23, this.contours, false);
        parcelWriter.writeFloat(24, this.leftCheekX);
        parcelWriter.writeFloat(25, this.leftCheekY);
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
