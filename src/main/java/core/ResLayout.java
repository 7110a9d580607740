package core;

import my.bririlia.signetclient.R;

/**
 * Layout resource IDs for the main screen and the face-liveness screen.
 */
public class ResLayout {
    public static final int main = R.layout.ev_main;
    public static final int FACE_LIVENESS = R.layout.ev_face_liveness;
}
