/*
 * A plain Parcelable 3D float point, used for the 3D landmark and contour lists in FaceInfo. It
 * writes X, Y and Z as three raw floats with no ids or header, so writeToParcel and readFromParcel
 * must keep the same order. equals compares all three coordinates, while hashCode combines only X
 * and Y.
 */
package vision.face.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class Point3dF implements Parcelable {

    //region Field Declaration
    public float coordX;
    public float coordY;
    public float coordZ;
    //endregion

    //region Parcel Field
    public static final Parcelable.Creator<Point3dF> CREATOR = new Parcelable.Creator() {
        // Builds an empty point, then fills it, because the class has no parcel constructor.
        @Override
        public Point3dF createFromParcel(Parcel parcel) {
            Point3dF point3dF = new Point3dF();
            point3dF.readFromParcel(parcel);
            return point3dF;
        }

        @Override
        public Point3dF[] newArray(int size) {
            return new Point3dF[size];
        }
    };
    //endregion

    //region Parcel Methods
    public void readFromParcel(Parcel parcel) {
        this.coordX = parcel.readFloat();
        this.coordY = parcel.readFloat();
        this.coordZ = parcel.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Point3dF point3dF = (Point3dF) obj;
        // Float.compare treats 0.0 and -0.0 as different and NaN as equal to itself.
        if (Float.compare(point3dF.coordX, this.coordX) != 0 || Float.compare(point3dF.coordY, this.coordY) != 0 || Float.compare(point3dF.coordZ, this.coordZ) != 0) {
            return false;
        }
        return true;
    }

    /**
     * A zero coordinate, positive or negative, contributes 0; otherwise its bit pattern is used,
     * giving xBits * 31 + yBits. Points that differ only in Z share a hash, which equals permits.
     */
    @Override
    public int hashCode() {
        float x = this.coordX;
        int yBits = 0;
        int xBits = x != 0.0f ? Float.floatToIntBits(x) : 0;
        int hash = xBits * 31;
        float y = this.coordY;
        if (y != 0.0f) {
            yBits = Float.floatToIntBits(y);
        }
        return hash + yBits;
    }

    @Override
    public String toString() {
        return "Point3dF(" + this.coordX + ", " + this.coordY + ", " + this.coordZ + ")";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeFloat(this.coordX);
        parcel.writeFloat(this.coordY);
        parcel.writeFloat(this.coordZ);
    }
    //endregion

}
