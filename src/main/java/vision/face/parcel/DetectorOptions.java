/*
 * Carries face-detector settings across a Binder call as a safe parcel. Each field is written and
 * read under a fixed id from 2 to 12, and the reader falls back to the given default for any id
 * missing from the parcel, so both sides stay compatible when one omits a field.
 */
package vision.face.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.AbstractSafeParcelable;
import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

public class DetectorOptions extends AbstractSafeParcelable {

    /**
     * Fields are public and set directly; the class has no setters or validation, so any int or
     * float value is sent as is.
     */
    public int detectionMode;
    public int landmarkMode;
    public int classificationMode;
    public int performanceMode;
    public boolean trackingEnabled;
    public boolean contourEnabled;
    public float minFaceSize;
    public Bundle extras;
    public boolean processingEnabled;
    public int maxFaces;
    public boolean debugEnabled;

    public static final Parcelable.Creator<DetectorOptions> CREATOR = new Parcelable.Creator() {
        @Override
        public DetectorOptions createFromParcel(Parcel parcel) {
            return new DetectorOptions(parcel);
        }

        @Override
        public DetectorOptions[] newArray(int size) {
            return new DetectorOptions[size];
        }
    };
    /**
     * Leaves every field at its Java default, so processingEnabled starts false and extras null,
     * while the parcel constructor uses true for a missing processingEnabled.
     */
    public DetectorOptions() {

    }
    /**
     * Ids must match writeToParcel exactly; finish is called only after all reads.
     */
    public DetectorOptions(Parcel parcel) {
        ParcelReader parcelReader = new ParcelReader(parcel);
        this.detectionMode = parcelReader.readInt(2, 0);
        this.landmarkMode = parcelReader.readInt(3, 0);
        this.classificationMode = parcelReader.readInt(4, 0);
        this.performanceMode = parcelReader.readInt(5, 0);
        this.trackingEnabled = parcelReader.readBoolean(6, false);
        this.contourEnabled = parcelReader.readBoolean(7, false);
        this.minFaceSize = parcelReader.readFloat(8, 0.0f);
        this.extras = parcelReader.readBundle(9, null);
        this.processingEnabled = parcelReader.readBoolean(10, true);
        this.maxFaces = parcelReader.readInt(11, 0);
        this.debugEnabled = parcelReader.readBoolean(12, false);
        parcelReader.finish();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelWriter parcelWriter = new ParcelWriter(parcel);
        // The position returned here must be passed to finishObjectHeader after every field is
        // written, so all writes belong between the two calls.
        int loc = parcelWriter.beginObjectHeader();
        parcelWriter.writeInt(2, this.detectionMode);
        parcelWriter.writeInt(3, this.landmarkMode);
        parcelWriter.writeInt(4, this.classificationMode);
        parcelWriter.writeInt(5, this.performanceMode);
        parcelWriter.writeBoolean(6, this.trackingEnabled);
        parcelWriter.writeBoolean(7, this.contourEnabled);
        parcelWriter.writeFloat(8, this.minFaceSize);
        parcelWriter.writeBundle(9, this.extras, true);
        parcelWriter.writeBoolean(10, this.processingEnabled);
        parcelWriter.writeInt(11, this.maxFaces);
        parcelWriter.writeBoolean(12, this.debugEnabled);
        parcelWriter.finishObjectHeader(loc);
    }


}
