/*
 * Holds one detected face: position, size, three Euler angles, key points, shapes, contours and
 * two attribute groups. The bounding box is computed once in the constructor. The eye and smile
 * getters read through to the attribute objects, so those must not be null.
 */
package vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.List;

import common.ToStringHelper;

public class Face {

    /**
     * Reported only through toString; no getter exposes it.
     */
    private int trackingId;
    private List keyPoints;
    private float eulerY;
    private float eulerZ;
    private List contours;
    private FaceFeatures emotions;
    private FaceAttributes features;
    private float height;
    private float eulerX;
    private List faceShapes;
    private float width;
    private Rect boundingBox;
    private PointF position;

    public Face (int trackingId, PointF position, float width, float height, float eulerX,
                 float eulerY, float eulerZ, List keyPoints, List faceShapes,
                 FaceFeatures emotions,
                 FaceAttributes features,
                 List contours) {
        this.trackingId = trackingId;
        this.position = position;
        this.width = width;
        this.height = height;
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.keyPoints = keyPoints;
        this.faceShapes = faceShapes;
        this.emotions = emotions;
        this.features = features;
        this.contours = contours;
        // Truncates float coordinates toward zero: position (10.7, 20.2) with width 50.5 and
        // height 30 gives Rect(10, 20, 61, 50). The position must not be null.
        this.boundingBox = new Rect((int) this.position.x, (int) this.position.y,
                (int) (this.position.x + width), (int) (this.position.y + height));

    }

    public Rect getBoundingBox () {
        return this.boundingBox;
    }

    public float getHeight () {
        return this.height;
    }

    public float getEulerX () {
        return this.eulerX;
    }

    public float getEulerY () {
        return this.eulerY;
    }

    public float getEulerZ () {
        return this.eulerZ;
    }

    public float getWidth () {
        return this.width;
    }

    public float getLeftEyeOpenProbability () {
        // Eye probabilities come from the FaceAttributes object stored as features.
        return this.features.getLeftEyeOpenProbability();
    }

    public float getRightEyeOpenProbability () {
        return this.features.getRightEyeOpenProbability();
    }

    public float getSmilingProbability () {
        // Smiling comes from the FaceFeatures object stored as emotions.
        return this.emotions.getSmilingProbability();
    }

    @Override
    public String toString () {
        // Leaves out position, width, height and contours; the bounding box stands in for position
        // and size.
        return ToStringHelper.of(this)
                .add("boundingBox", this.boundingBox)
                .add("trackingId", this.trackingId)
                .add("emotions", this.emotions)
                .add("features", this.features)
                .add("eulerX", this.eulerX)
                .add("eulerY", this.eulerY)
                .add("eulerZ", this.eulerZ)
                .add("keyPoints", this.keyPoints)
                .add("faceShapes", this.faceShapes)
                .toString();
    }



}
