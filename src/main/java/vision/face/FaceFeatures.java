/*
 * Holds seven expression probabilities of one face, set once in the constructor; only the smiling
 * value has a getter, and toString reports all seven.
 */
package vision.face;

import common.ToStringHelper;

/**
 * The seven expression probabilities of a face, in the detector's order.
 */
public class FaceFeatures {
    private final float neutralProbability;
    private final float smilingProbability;
    private final float disgustProbability;
    private final float surpriseProbability;
    private final float sadProbability;
    private final float angryProbability;
    private final float fearProbability;

    /**
     * Arguments go in the order neutral, smiling, disgust, surprise, sad, angry, fear; all are
     * floats, so swapping two still compiles.
     */
    public FaceFeatures(float neutralProbability, float smilingProbability, float disgustProbability,
                        float surpriseProbability, float sadProbability, float angryProbability,
                        float fearProbability) {
        this.neutralProbability = neutralProbability;
        this.smilingProbability = smilingProbability;
        this.disgustProbability = disgustProbability;
        this.surpriseProbability = surpriseProbability;
        this.sadProbability = sadProbability;
        this.angryProbability = angryProbability;
        this.fearProbability = fearProbability;
    }

    public float getSmilingProbability() {
        return this.smilingProbability;
    }

    @Override
    public String toString() {
        // Labels follow the field order, so the text lists the probabilities in the same sequence
        // the constructor takes them.
        return ToStringHelper.of(this)
                .add("neutral", this.neutralProbability)
                .add("smiling", this.smilingProbability)
                .add("disgust", this.disgustProbability)
                .add("surprise", this.surpriseProbability)
                .add("sad", this.sadProbability)
                .add("angry", this.angryProbability)
                .add("fear", this.fearProbability)
                .toString();
    }
}
