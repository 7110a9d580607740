package d8;

import android.graphics.Rect;

/**
 * Stands in for the on-device face detector's face (not served by any public registry): the box in
 * upright image coordinates, head angles and eye/smile probabilities.
 */
public class a_2 {
    private final Rect box;
    private final float eulerX;
    private final float eulerY;
    private final float eulerZ;
    private final float leftEyeOpen;
    private final float rightEyeOpen;
    private final float smiling;

    public a_2(Rect box, float eulerX, float eulerY, float eulerZ, float leftEyeOpen, float rightEyeOpen, float smiling) {
        this.box = box;
        this.eulerX = eulerX;
        this.eulerY = eulerY;
        this.eulerZ = eulerZ;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
        this.smiling = smiling;
    }

    /** Bounding box. */
    public Rect a() {
        return box;
    }

    /** Head pitch (Euler X), in degrees. */
    public float c() {
        return eulerX;
    }

    /** Head yaw (Euler Y). */
    public float d() {
        return eulerY;
    }

    /** Head roll (Euler Z). */
    public float e() {
        return eulerZ;
    }

    /** Left eye open probability. */
    public float g() {
        return leftEyeOpen;
    }

    /** Right eye open probability. */
    public float h() {
        return rightEyeOpen;
    }

    /** Smiling probability. */
    public float i() {
        return smiling;
    }
}
