/*
 * Stores a contour's type with its landmark points, also copied into PointF form; toString shows
 * the original landmarks.
 */
package vision.face;

import android.graphics.PointF;

import java.util.List;

import common.ToStringHelper;
import vision.Point2F;

public class FaceContour {
    private List landmarks;
    private PointF[] points;
    private int type;

    public FaceContour(int type, List landmarks) {
        this.points = new PointF[landmarks.size()];

        // Each element must be a Point2F; an empty list yields an empty array.
        for(int i = 0; i < landmarks.size(); ++i) {
            this.points[i] = new PointF(((Point2F)landmarks.get(i)).getX().floatValue(), ((Point2F)landmarks.get(i)).getY().floatValue());
        }

        this.type = type;
        this.landmarks = landmarks;
    }

    @Override
    public String toString() {
        return ToStringHelper.of(this).add("type", this.type).add("position", this.landmarks).toString();
    }


}
