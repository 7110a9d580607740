/*
 * Describes one image frame sent to the detector: id, format, size, rotation, timestamp, raw
 * bytes, image type and an optional Bitmap. Callers fill it through setters; writeToParcel sends
 * the fields under ids 2 to 10, and the parcel constructor restores them, using 0 or null for
 * missing ids. Height is id 4 and width id 5, so the ids do not follow the usual width-first
 * order.
 */
package vision.face.parcel;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.AbstractSafeParcelable;
import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

import java.util.Locale;

public class VisionFrame extends AbstractSafeParcelable {

    private int frameId;
    private int format;
    private int height;
    private int width;
    private int rotation;
    private long timestampMillis;
    private byte[] imageData;
    /**
     * No setter exists, so this stays 0 unless read from a parcel.
     */
    private int imageType;
    private Bitmap bitmap;

    public static final Parcelable.Creator<VisionFrame> CREATOR = new Parcelable.Creator() {
        @Override
        public VisionFrame createFromParcel(Parcel parcel) {
            return new VisionFrame(parcel);
        }

        @Override
        public VisionFrame[] newArray(int size) {
            return new VisionFrame[size];
        }
    };

    /**
     * Leaves imageData and bitmap null until their setters run.
     */
    public VisionFrame() {

    }

    public VisionFrame(Parcel parcel) {
        ParcelReader parcelReader = new ParcelReader(parcel);
        this.frameId = parcelReader.readInt(2, 0);
        this.format = parcelReader.readInt(3, 0);
        this.height = parcelReader.readInt(4, 0);
        this.width = parcelReader.readInt(5, 0);
        this.rotation = parcelReader.readInt(6, 0);
        this.timestampMillis = parcelReader.readLong(7, 0L);
        // Absent bytes give null here, unlike setImageData, which never stores null.
        this.imageData = parcelReader.createByteArray(8, null);
        this.imageType = parcelReader.readInt(9, 0);
        this.bitmap = parcelReader.readParcelable(10, Bitmap.CREATOR, null);

        parcelReader.finish();
    }



    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setImageData(byte[] imageData) {
        // Null becomes an empty array, so imageData is never null after this call; the given array
        // is stored by reference.
        if (imageData == null) {
            imageData = new byte[0];
        }
        this.imageData = imageData;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setFrameId(int frameId) {
        this.frameId = frameId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setTimestampMillis(long timestampMillis) {
        this.timestampMillis = timestampMillis;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps number formatting independent of the device locale; image bytes, image
        // type and bitmap are left out.
        return String.format(Locale.ROOT, "frameId=%d, format=%d, height=%d, width=%d, rotation=%d, timestampMillis=%d", new Object[]{this.frameId, this.format, this.height, this.width, this.rotation, this.timestampMillis});
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelWriter parcelWriter = new ParcelWriter(parcel);
        int loc = parcelWriter.beginObjectHeader();
        parcelWriter.writeInt(2, this.frameId);
        parcelWriter.writeInt(3, this.format);
        parcelWriter.writeInt(4, this.height);
        parcelWriter.writeInt(5, this.width);
        parcelWriter.writeInt(6, this.rotation);
        parcelWriter.writeLong(7, this.timestampMillis);
        parcelWriter.writeByteArray(8, this.imageData, false);
        parcelWriter.writeInt(9, this.imageType);
        // The bitmap is written with the caller's flags; detectFaces passes 0 when it sends the
        // frame.
        parcelWriter.writeParcelable(10, this.bitmap, flags, false);
        parcelWriter.finishObjectHeader(loc);
    }
}
