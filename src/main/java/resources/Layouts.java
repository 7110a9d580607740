/*
 * Names the five ekyc110 layouts in camel case without the ekyc110_ prefix; for example,
 * faceMatchDisplay holds R.layout.ekyc110_face_match_display.
 */
package resources;

import my.bririlia.signetclient.R;

/** Layouts of the ekyc110 screens. */
public final class Layouts {
    public static final int main = R.layout.ekyc110_main;
    public static final int faceLivenessMatching = R.layout.ekyc110_face_liveness_matching;
    public static final int faceLivenessDisplay = R.layout.ekyc110_face_liveness_display;
    public static final int faceMatch = R.layout.ekyc110_face_match;
    public static final int faceMatchDisplay = R.layout.ekyc110_face_match_display;
}
