/*
 * Holds per-face attribute estimates: eye openness, sunGlass, moustache, hat and sex
 * probabilities, plus an age. Only some have getters, and the sunGlass and moustache getters fold
 * every negative value into -1.
 */
package vision.face;

import common.ToStringHelper;

public class FaceAttributes {

    private float leftEyeOpenProbability;
    private float moustacheProbability;
    private float rightEyeOpenProbability;
    private float sexProbability;
    private float sunGlassProbability;
    private float hatProbability;
    private int age;

    /**
     * Arguments come in a different order from the field declarations, so callers must match this
     * parameter order.
     */
    public FaceAttributes(float leftEyeOpenProbability, float rightEyeOpenProbability,
                          float sunGlassProbability, float sexProbability,
                          float hatProbability, float moustacheProbability, int age) {

        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
        this.sunGlassProbability = sunGlassProbability;
        this.sexProbability = sexProbability;
        this.hatProbability = hatProbability;
        this.moustacheProbability = moustacheProbability;
        this.age = age;
    }

    public float getLeftEyeOpenProbability () {
        // Returned as stored, with no mapping of negative values.
        return this.leftEyeOpenProbability;
    }

    public float getMoustacheProbability () {
        // Any negative value, for example -0.3, is reported as -1.0; zero and positive values pass
        // through unchanged.
        return this.moustacheProbability < 0.0F ? -1.0F : this.moustacheProbability;
    }

    public float getRightEyeOpenProbability () {
        return this.rightEyeOpenProbability;
    }

    public float getSunGlassProbability () {
        return this.sunGlassProbability < 0.0F ? -1.0F : this.sunGlassProbability;
    }

    @Override
    public String toString () {
        // sunGlass and moustache go through their getters, so negatives print as -1.0, while the
        // other values print raw. hatProbability, sexProbability and age are visible only here.
        return ToStringHelper.of(this)
                .add("leftEyeOpenProbability", this.leftEyeOpenProbability)
                .add("rightEyeOpenProbability", this.rightEyeOpenProbability)
                .add("sunGlassProbability", this.getSunGlassProbability())
                .add("sexProbability", this.sexProbability)
                .add("hatProbability", this.hatProbability)
                .add("moustacheProbability", this.getMoustacheProbability())
                .add("age", this.age)
                .toString();
    }


}
