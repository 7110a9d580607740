/*
 * Robolectric tests of the field-id parcel classes that the face detector exchanges. Objects are
 * built in one of two ways: by writing only chosen float ids with ParcelWriter, which shows the
 * defaults that absent ids give, or by setting fields and sending the object through writeToParcel
 * and its CREATOR. Each round trip appends a marker int after the object and checks that it is
 * read next, so a creator must consume exactly its own bytes. The last checks cover a hand-built
 * FaceContour, conversion of a FaceInfo to a face result, and a VisionFrame whose image bytes are
 * read back by id.
 */
package vision.face.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.face.FaceResultConverter;
import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    private static <T> T roundTrip(Parcelable in, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        in.writeToParcel(parcel, 0);
        // The 42 written after the object only comes back from readInt if createFromParcel stopped
        // at the object's end, neither short of it nor past it.
        parcel.writeInt(42);
        parcel.setDataPosition(0);
        T out = creator.createFromParcel(parcel);
        // The reader leaves the parcel after the object.
        assertEquals(42, parcel.readInt());
        parcel.recycle();
        return out;
    }

    // An object with only the given float fields, as the detector service writes them.
    private static <T> T objectWith(Parcelable.Creator<T> creator, int... floatIds) {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        int header = writer.beginObjectHeader();
        for (int id : floatIds) {
            // Each id carries id * 1.5 as its value, so id 3 reads back as 4.5 and id 24 as 36.
            writer.writeFloat(id, id * 1.5f);
        }
        writer.finishObjectHeader(header);
        // Rewinding is needed because the writer leaves the position at the object's end.
        parcel.setDataPosition(0);
        T out = creator.createFromParcel(parcel);
        parcel.recycle();
        return out;
    }

    @Test
    public void missingIdsGiveTheStatedDefaults() {
        // No fields are written, so every value below is the reader's default for an absent id:
        // processingEnabled true, -1 for the face id and the eye and neutral probabilities, 0 for
        // the rest, and null for objects and lists.
        DetectorOptions options = objectWith(DetectorOptions.CREATOR);
        assertTrue(options.processingEnabled);
        assertEquals(0, options.detectionMode);
        assertNull(options.extras);

        FaceInfo face = objectWith(FaceInfo.CREATOR);
        assertEquals(-1, face.faceId);
        assertEquals(-1f, face.leftEyeOpenProbability, 0f);
        assertEquals(-1f, face.rightEyeOpenProbability, 0f);
        assertEquals(-1f, face.neutralProbability, 0f);
        assertEquals(0f, face.smilingProbability, 0f);
        assertNull(face.position);
        assertNull(face.landmarks);

        // Only id 3 is present, and it shows up as the y axis (3 * 1.5 = 4.5), while x falls back
        // to 0.
        FloatVector3 vector = objectWith(FloatVector3.CREATOR, 3);
        assertEquals(0f, vector.getXAxis(), 0f);
        assertEquals(4.5f, vector.getYAxis(), 0f);

        FaceLandmark landmark = objectWith(FaceLandmark.CREATOR);
        assertNull(landmark.vector);
        assertEquals(0, landmark.type);
        FaceContour contour = objectWith(FaceContour.CREATOR);
        assertNull(contour.getVectors());
        assertEquals(0, contour.getType());
    }

    @Test
    public void eachParcelClassSurvivesWriteAndCreator() {
        DetectorOptions options = new DetectorOptions();
        options.detectionMode = 1;
        options.performanceMode = 2;
        options.trackingEnabled = true;
        options.minFaceSize = 0.3f;
        options.maxFaces = 5;
        options.extras = new Bundle();
        options.extras.putString("k", "v");
        DetectorOptions options2 = roundTrip(options, DetectorOptions.CREATOR);
        assertEquals(1, options2.detectionMode);
        assertEquals(2, options2.performanceMode);
        assertTrue(options2.trackingEnabled);
        // processingEnabled was never set on the object made with new, so it stays false through
        // the round trip, unlike the true that an absent id gives above.
        assertEquals(false, options2.processingEnabled);
        assertEquals(0.3f, options2.minFaceSize, 0f);
        assertEquals(5, options2.maxFaces);
        assertEquals("v", options2.extras.getString("k"));

        // Ids 2, 3 and 4 carry 3, 4.5 and 6; x and z read back as the first and last, and y as 4.5
        // in the landmark check below.
        FloatVector3 vector = roundTrip(objectWith(FloatVector3.CREATOR, 2, 3, 4), FloatVector3.CREATOR);
        assertEquals(3f, vector.getXAxis(), 0f);
        assertEquals(6f, vector.getZAxis(), 0f);

        FaceLandmark landmark = objectWith(FaceLandmark.CREATOR);
        landmark.vector = vector;
        landmark.position = new PointF(1, 2);
        landmark.type = 7;
        FaceLandmark landmark2 = roundTrip(landmark, FaceLandmark.CREATOR);
        assertEquals(4.5f, landmark2.vector.getYAxis(), 0f);
        assertEquals(new PointF(1, 2), landmark2.position);
        assertEquals(7, landmark2.type);

        // Ids 4, 5 and 24 carry 6, 7.5 and 36, which read back as width, height and
        // moustacheProbability.
        FaceInfo face = objectWith(FaceInfo.CREATOR, 4, 5, 24);
        face.trackingId = 3;
        face.position = new PointF(10, 20);
        face.landmarks = Collections.singletonList(landmark2);
        Point3dF point = new Point3dF();
        point.coordZ = 2f;
        face.contourPoints3d = Collections.singletonList(point);
        FaceInfo face2 = roundTrip(face, FaceInfo.CREATOR);
        assertEquals(3, face2.trackingId);
        assertEquals(6f, face2.width, 0f);
        assertEquals(7.5f, face2.height, 0f);
        assertEquals(36f, face2.moustacheProbability, 0f);
        assertEquals(new PointF(10, 20), face2.position);
        assertEquals(7, ((FaceLandmark) face2.landmarks.get(0)).type);
        assertEquals(Collections.singletonList(point), face2.contourPoints3d);
        // contours were never set and come back null; they are given an empty list before
        // conversion, and the text must carry z=6.0, the value of the vector's z axis written
        // above.
        assertNull(face2.contours);
        face2.contours = Collections.emptyList();
        assertTrue(FaceResultConverter.toFaceResult(face2).toString().contains("z=6.0}"));

        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        // A contour written by hand, with id 2 as type 9, id 3 as a one-point PointF array and id
        // 4 as the vector list; it is read once from this parcel and then round-tripped again.
        int header = writer.beginObjectHeader();
        writer.writeInt(2, 9);
        writer.writeTypedArray(3, new PointF[]{new PointF(1, 1)}, 0, false);
        writer.writeTypedList(4, Arrays.asList(vector), false);
        writer.finishObjectHeader(header);
        parcel.setDataPosition(0);
        FaceContour contour = roundTrip(FaceContour.CREATOR.createFromParcel(parcel), FaceContour.CREATOR);
        assertEquals(9, contour.getType());
        assertEquals(3f, ((FloatVector3) contour.getVectors().get(0)).getXAxis(), 0f);

        VisionFrame frame = new VisionFrame();
        frame.setFrameId(4);
        frame.setFormat(17);
        frame.setWidth(2);
        frame.setHeight(1);
        frame.setRotation(1);
        frame.setTimestampMillis(99L);
        frame.setImageData(new byte[]{1, 2, 3});
        VisionFrame frame2 = roundTrip(frame, VisionFrame.CREATOR);
        // toString lists the metadata but not the image bytes, so the bytes are checked separately
        // below.
        assertEquals("frameId=4, format=17, height=1, width=2, rotation=1, timestampMillis=99", frame2.toString());
        // frame2 is written over the start of the same parcel, and the three image bytes are found
        // again under id 8.
        parcel.setDataPosition(0);
        frame2.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertArrayEquals(new byte[]{1, 2, 3}, new ParcelReader(parcel).createByteArray(8, null));
        parcel.recycle();
    }
}
