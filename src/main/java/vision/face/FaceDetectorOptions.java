/*
 * Holds nine face-detector settings as final fields, built directly or through Builder, which
 * starts from fixed defaults and filters featureType. Value equality over all nine fields lets
 * equal option sets share one cached analyzer in FaceAnalyzer.getInstance.
 */
package vision.face;

import java.util.Arrays;

import common.ToStringHelper;

public class FaceDetectorOptions {

    /**
     * The fields are final and set once, so equals and hashCode stay stable for an instance used
     * as a cache key.
     */
    private final int featureType;
    private final int keyPointType;
    private final float minFaceProportion;
    private final int performanceType;
    private final int shapeMode;
    private final int tracingMode;
    private final boolean maxSizeFaceOnly;
    private final boolean poseDisabled;
    private final boolean tracingAllowed;

    /**
     * The constructor stores values unchecked, so featureType may be outside 1 and 2 here; only
     * Builder limits it.
     */
    public FaceDetectorOptions(int keyPointType, int shapeMode, int featureType,
                                int performanceType, boolean poseDisabled, boolean tracingAllowed,
                                int tracingMode, boolean maxSizeFaceOnly, float minFaceProportion) {
        this.keyPointType = keyPointType;
        this.shapeMode = shapeMode;
        this.featureType = featureType;
        this.performanceType = performanceType;
        this.poseDisabled = poseDisabled;
        this.tracingAllowed = tracingAllowed;
        this.tracingMode = tracingMode;
        this.maxSizeFaceOnly = maxSizeFaceOnly;
        this.minFaceProportion = minFaceProportion;
    }

    public int getFeatureType() {
        return this.featureType;
    }

    public int getKeyPointType() {
        return this.keyPointType;
    }

    public float getMinFaceProportion() {
        return this.minFaceProportion;
    }

    public int getPerformanceType() {
        return this.performanceType;
    }

    public int getShapeMode() {
        return this.shapeMode;
    }

    public int getTracingMode() {
        return this.tracingMode;
    }

    public boolean isMaxSizeFaceOnly() {
        return this.maxSizeFaceOnly;
    }

    public boolean isPoseDisabled() {
        return this.poseDisabled;
    }

    public boolean isTracingAllowed() {
        return this.tracingAllowed;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity short-circuits to true; any object that is not a FaceDetectorOptions, null
        // included, is unequal.
        if(obj == this) {
            return true;
        } else if(!(obj instanceof FaceDetectorOptions)) {
            return false;
        } else {
            FaceDetectorOptions other = (FaceDetectorOptions)obj;
            // Compares all nine fields. minFaceProportion is compared by bit pattern, so NaN
            // equals NaN while 0.0 and -0.0 differ.
            return Float.floatToIntBits(this.minFaceProportion) != Float.floatToIntBits(other.minFaceProportion)? false : (this.keyPointType != other.keyPointType? false : (this.shapeMode != other.shapeMode? false : (this.featureType != other.featureType?  false : (this.poseDisabled != other.poseDisabled? false : (this.tracingAllowed != other.tracingAllowed? false : (this.tracingMode != other.tracingMode? false : (this.performanceType != other.performanceType? false : this.maxSizeFaceOnly == other.maxSizeFaceOnly)))))));
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields, with the float taken by bit pattern, matching equals so
        // equal options land on the same key.
        return Arrays.hashCode(new Object[]{
                Integer.valueOf(Float.floatToIntBits(this.minFaceProportion)),
                Integer.valueOf(this.keyPointType),
                Integer.valueOf(this.shapeMode),
                Integer.valueOf(this.featureType),
                Boolean.valueOf(this.poseDisabled),
                Boolean.valueOf(this.tracingAllowed),
                Integer.valueOf(this.tracingMode),
                Boolean.valueOf(this.maxSizeFaceOnly),
                Integer.valueOf(this.performanceType)});
    }

    @Override
    public String toString() {
        return ToStringHelper.of(this)
                .add("keyPointType", this.keyPointType)
                .add("shapeMode", this.shapeMode)
                .add("featureType", this.featureType)
                .add("performanceType", this.performanceType)
                .add("isPoseDisabled", this.poseDisabled)
                .add("isTracingAllowed", this.tracingAllowed)
                .add("tracingMode", this.tracingMode)
                .add("minFaceProportion", this.minFaceProportion)
                .add("isMaxSizeFaceOnly", this.maxSizeFaceOnly)
                .toString();
    }

    /**
     * Mutable builder; each build() returns a new options object from the current values, so one
     * builder can produce several.
     */
    public static class Builder {
        /**
         * Defaults: keyPointType 1, shapeMode 2, featureType 1, performanceType 1, poseDisabled
         * false, tracingAllowed false with tracingMode 2, maxSizeFaceOnly false, minFaceProportion
         * 0.1.
         */
        private int keyPointType = 1;
        private int shapeMode = 2;
        private int featureType = 1;
        private int performanceType = 1;
        private boolean poseDisabled = false;
        private boolean tracingAllowed = false;
        private int tracingMode = 2;
        /**
         * Every Builder-built options object carries these two values; other values need the
         * constructor.
         */
        private boolean maxSizeFaceOnly = false;
        private float minFaceProportion = 0.1F;

        public Builder() {
        }

        /**
         * Passes fields in the constructor's parameter order, which differs from the field order.
         */
        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this.keyPointType, this.shapeMode, this.featureType,
                    this.performanceType, this.poseDisabled, this.tracingAllowed, this.tracingMode,
                    this.maxSizeFaceOnly, this.minFaceProportion);
        }

        // Only 1 and 2 are accepted; anything else falls back to 1.
        public Builder setFeatureType(int featureType) {
            // For example, 3 or 0 becomes 1, while 2 is kept.
            if(featureType != 1 && featureType != 2) {
                featureType = 1;
            }

            this.featureType = featureType;
            return this;
        }

        public Builder setKeyPointType(int keyPointType) {
            // No range check here or in the other plain setters.
            this.keyPointType = keyPointType;
            return this;
        }

        public Builder setPerformanceType(int performanceType) {
            this.performanceType = performanceType;
            return this;
        }

        public Builder setPoseDisabled(boolean poseDisabled) {
            this.poseDisabled = poseDisabled;
            return this;
        }

        public Builder setShapeMode(int shapeMode) {
            this.shapeMode = shapeMode;
            return this;
        }

        // The tracing mode is only taken over when tracing is allowed.
        public Builder setTracingAllowed(boolean tracingAllowed, int tracingMode) {
            this.tracingAllowed = tracingAllowed;
            // setTracingAllowed(false, 5) sets the flag false and keeps the previous mode, 2 by
            // default; setTracingAllowed(true, 5) stores 5.
            if(tracingAllowed) {
                this.tracingMode = tracingMode;
            }

            return this;
        }
    }
}
