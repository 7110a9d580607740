/*
 * Holds one face contour received through a parcel: an int type, an array of PointF under id 3 and
 * a list of FloatVector3 under id 4. It can only be built from a parcel, and writeToParcel writes
 * the same ids back.
 */
package vision.face.parcel;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.AbstractSafeParcelable;
import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

import java.util.List;

public class FaceContour extends AbstractSafeParcelable {

    private int type;
    private PointF[] points;
    /**
     * Raw list whose elements are FloatVector3, as built by the creator used when reading.
     */
    private List vectors;

    public static final Parcelable.Creator<FaceContour> CREATOR = new Parcelable.Creator() {
        @Override
        public FaceContour createFromParcel(Parcel parcel) {
            return new FaceContour(parcel);
        }

        @Override
        public FaceContour[] newArray(int size) {
            return new FaceContour[size];
        }
    };

    public FaceContour(Parcel parcel) {
        ParcelReader parcelReader = new ParcelReader(parcel);
        this.type = parcelReader.readInt(2, 0);
        // Missing ids give null for the array and the list, not empty containers.
        this.points = parcelReader.createTypedArray(3, PointF.CREATOR, null);
        this.vectors = parcelReader.createTypedList(4, FloatVector3.CREATOR, null);
        parcelReader.finish();
    }

    public int getType() {
        return this.type;
    }

    public List getVectors() {
        return this.vectors;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelWriter parcelWriter = new ParcelWriter(parcel);
        int loc = parcelWriter.beginObjectHeader();
        parcelWriter.writeInt(2, this.type);
        parcelWriter.writeTypedArray(3, this.points, flags, false);
        parcelWriter.writeTypedList(4, this.vectors, false);
        parcelWriter.finishObjectHeader(loc);
    }
}
