package device;

import android.graphics.Rect;

/**
 * Part of the stand-ins for the face detectors (the on-device one in d8, and HMS Core's service in
 * com.huawei.hms.ml.face): reads a found face's head angles and its eye and smile probabilities
 * from the frame's brightness inside the face box, plainly. With the box turned upright, its dark
 * features (darker than 0.6 of the face's mean) in the eye band and in the mouth band give: each
 * eye open from its height against half its width (a closed eye is a thin line), smiling from the
 * mouth's width (0 at 0.3 of the face's width, 1 at 0.5), yaw from where the features sit across
 * the box, pitch from where the eyes sit down it (level at 0.4 of its height), roll from the line
 * between the eyes. A face without features looks straight ahead, eyes shut, not smiling.
 */
public final class FaceFeatureFinder {
    private FaceFeatureFinder() {
    }

    /**
     * The luma plane of a frame width pixels wide, the face box in it and the clockwise rotation
     * (degrees) that turns the frame upright. Gives {Euler X (pitch, up positive), Euler Y (yaw,
     * turned to the image's right positive), Euler Z (roll, counter-clockwise positive), left eye
     * open, right eye open, smiling}; the face's left eye is on the image's right.
     */
    public static float[] read(byte[] luma, int width, Rect box, int rotation) {
        int turn = (rotation % 360 + 360) % 360;
        int w = turn == 90 || turn == 270 ? box.height() : box.width();
        int h = turn == 90 || turn == 270 ? box.width() : box.height();
        // Everything from 0.15 to 0.85 of the box both ways lies inside an ellipse that fills it.
        long sum = 0;
        int count = 0;
        for (int v = h * 15 / 100; v < h * 85 / 100; v++) {
            for (int u = w * 15 / 100; u < w * 85 / 100; u++) {
                sum += at(luma, width, box, turn, u, v);
                count++;
            }
        }
        int dark = count == 0 ? 0 : (int) (sum * 6 / 10 / count);
        int[][] features = {
                find(luma, width, box, turn, dark, w * 15 / 100, w / 2, h * 20 / 100, h * 55 / 100),
                find(luma, width, box, turn, dark, w / 2, w * 85 / 100, h * 20 / 100, h * 55 / 100),
                find(luma, width, box, turn, dark, w * 15 / 100, w * 85 / 100, h * 60 / 100, h * 85 / 100)};
        int[] imageLeftEye = features[0];
        int[] imageRightEye = features[1];
        int[] mouth = features[2];

        float smiling = mouth == null ? 0 : Math.max(0, Math.min(1, ((mouth[1] - mouth[0] + 1f) / w - 0.3f) / 0.2f));
        int left = w;
        int right = -1;
        float eyeRows = 0;
        int eyes = 0;
        for (int i = 0; i < features.length; i++) {
            if (features[i] != null) {
                left = Math.min(left, features[i][0]);
                right = Math.max(right, features[i][1]);
                if (i < 2) {
                    eyeRows += (features[i][2] + features[i][3]) / 2f;
                    eyes++;
                }
            }
        }
        float yaw = right < 0 ? 0 : ((left + right + 1) / 2f / w - 0.5f) * 150;
        float pitch = eyes == 0 ? 0 : (0.4f - eyeRows / eyes / h) * 150;
        float roll = 0;
        if (eyes == 2) {
            roll = (float) Math.toDegrees(Math.atan2((imageLeftEye[2] + imageLeftEye[3]) / 2f - (imageRightEye[2] + imageRightEye[3]) / 2f,
                    (imageRightEye[0] + imageRightEye[1]) / 2f - (imageLeftEye[0] + imageLeftEye[1]) / 2f));
        }
        return new float[]{pitch, yaw, roll, open(imageRightEye), open(imageLeftEye), smiling};
    }

    /** An eye as tall as half its width (or taller) is open. */
    private static float open(int[] eye) {
        return eye == null ? 0 : Math.min(1, (eye[3] - eye[2] + 1) * 2f / (eye[1] - eye[0] + 1));
    }

    /** The extent {left, right, top, bottom} of the pixels darker than dark in the upright area, or null. */
    private static int[] find(byte[] luma, int width, Rect box, int turn, int dark, int left, int right, int top, int bottom) {
        int[] found = null;
        for (int v = top; v < bottom; v++) {
            for (int u = left; u < right; u++) {
                if (at(luma, width, box, turn, u, v) < dark) {
                    if (found == null) {
                        found = new int[]{u, u, v, v};
                    }
                    found[0] = Math.min(found[0], u);
                    found[1] = Math.max(found[1], u);
                    found[2] = Math.min(found[2], v);
                    found[3] = Math.max(found[3], v);
                }
            }
        }
        return found;
    }

    /** The luma at upright position (u, v) of the box. */
    private static int at(byte[] luma, int width, Rect box, int turn, int u, int v) {
        switch (turn) {
            case 90:
                return luma[(box.bottom - 1 - u) * width + box.left + v] & 0xff;
            case 180:
                return luma[(box.bottom - 1 - v) * width + box.right - 1 - u] & 0xff;
            case 270:
                return luma[(box.top + u) * width + box.right - 1 - v] & 0xff;
            default:
                return luma[(box.top + v) * width + box.left + u] & 0xff;
        }
    }
}
