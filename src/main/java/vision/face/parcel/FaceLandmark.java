/*
 * Holds one face landmark from a parcel: a FloatVector3 under id 2, a PointF position under id 3
 * and an int type under id 4. It can be built only from a parcel, and writeToParcel writes the
 * same ids back.
 */
package vision.face.parcel;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.AbstractSafeParcelable;
import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

public class FaceLandmark extends AbstractSafeParcelable {


    public FloatVector3 vector;
    public PointF position;
    public int type;

    public static final Parcelable.Creator<FaceLandmark> CREATOR = new Parcelable.Creator() {
        @Override
        public FaceLandmark createFromParcel(Parcel parcel) {
            return new FaceLandmark(parcel);
        }

        @Override
        public FaceLandmark[] newArray(int size) {
            return new FaceLandmark[size];
        }
    };



    /**
     * The nested objects are null when their ids are absent; type defaults to 0.
     */
    public FaceLandmark(Parcel parcel){
        ParcelReader parcelReader = new ParcelReader(parcel);
        this.vector = parcelReader.readParcelable(2,FloatVector3.CREATOR,null);
        this.position = parcelReader.readParcelable(3,PointF.CREATOR,null);
        this.type = parcelReader.readInt(4,0);
        parcelReader.finish();
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        ParcelWriter parcelWriter = new ParcelWriter(parcel);
        int beginObjectHeader = parcelWriter.beginObjectHeader();
        parcelWriter.writeParcelable(2, this.vector, i, false);
        parcelWriter.writeParcelable(3, this.position, i, false);
        parcelWriter.writeInt(4, this.type);
        parcelWriter.finishObjectHeader(beginObjectHeader);
    }
}
