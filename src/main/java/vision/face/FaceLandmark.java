/*
 * Pairs one landmark point with its type, keeping the original Point2F and a PointF copy of its x
 * and y; toString prints the original.
 */
package vision.face;

import android.graphics.PointF;

import common.ToStringHelper;
import vision.Point2F;

public class FaceLandmark {

    private int type;
    private Point2F landmark;
    private PointF position;

    public FaceLandmark(Point2F landmark, int type) {
        this.position = new PointF(landmark.getX().floatValue(), landmark.getY().floatValue());
        this.landmark = landmark;
        this.type = type;
    }

    @Override
    public String toString () {
        return ToStringHelper.of(this).add("type", this.type).add("position", this.landmark).toString();
    }
}
