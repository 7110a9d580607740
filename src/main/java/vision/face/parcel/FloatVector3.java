/*
 * Stores a three-component float value read from a parcel, as used by FaceLandmark and
 * FaceContour, with read-only getters for each component. The fields are boxed Floats and are set
 * only by the parcel constructor, since the class has no other constructor or setter.
 */
package vision.face.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.AbstractSafeParcelable;
import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

/**
 * Three boxed floats parcelled under ids 2 to 4.
 */
public class FloatVector3 extends AbstractSafeParcelable {

    //region Field Declaration
    private Float xAxis;
    private Float yAxis;
    private Float zAxis;
    //endregion

    //region Parcel Field
    public static final Parcelable.Creator<FloatVector3> CREATOR = new Parcelable.Creator() {
        @Override
        public FloatVector3 createFromParcel(Parcel parcel) {
            return new FloatVector3(parcel);
        }

        @Override
        public FloatVector3[] newArray(int size) {
            return new FloatVector3[size];
        }
    };
    //endregion

    //region Constructor
    public FloatVector3(Parcel parcel) {
        ParcelReader parcelReader = new ParcelReader(parcel);
        // A missing id yields 0.0F for that component rather than null.
        this.xAxis = parcelReader.readFloatObject(2, 0.0F);
        this.yAxis = parcelReader.readFloatObject(3, 0.0F);
        this.zAxis = parcelReader.readFloatObject(4, 0.0F);
        parcelReader.finish();
    }
    //endregion

    //region Getters
    public Float getXAxis() {
        return this.xAxis;
    }

    public Float getYAxis() {
        return this.yAxis;
    }

    public Float getZAxis() {
        return this.zAxis;
    }

   //endregion

    //region Parcel Methods
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelWriter parcelWriter = new ParcelWriter(parcel);
        int loc = parcelWriter.beginObjectHeader();
        // Ids 2, 3 and 4 must stay matched with the reads in the constructor.
        parcelWriter.writeFloatObject(2, this.xAxis, false);
        parcelWriter.writeFloatObject(3, this.yAxis, false);
        parcelWriter.writeFloatObject(4, this.zAxis, false);
        parcelWriter.finishObjectHeader(loc);
    }
    //endregion

}
