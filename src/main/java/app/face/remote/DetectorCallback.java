package app.face.remote;

/**
 * Detector Callback
 */
class DetectorCallback implements DetectorHost.DetectorListener {
    /**
     * The detector this callback reports to, fixed at construction.
     */
    final RemoteDetector detector;

    DetectorCallback(RemoteDetector host) {
        this.detector = host;
    }
}
