package vision;

import common.ToStringHelper;

/**
 * A point of a face; z is only set for points that come with a depth.
 */
public class Point2F {
    private final Float x;
    private final Float y;
    private final Float z;

    public Point2F(Float x, Float y) {
        this(x, y, null);
    }

    public Point2F(Float x, Float y, Float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Float getX() {
        return this.x;
    }

    public Float getY() {
        return this.y;
    }

    @Override
    public String toString() {
        return ToStringHelper.of(this).add("x", this.x).add("y", this.y).add("z", this.z).toString();
    }
}
