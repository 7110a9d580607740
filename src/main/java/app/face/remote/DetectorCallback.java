/*
 * Keeps a RemoteFaceDetector reference as a DelegateHost detector listener and adds no listener
 * methods.
 */
package app.face.remote;

import app.face.RemoteFaceDetector;
import app.host.DelegateHost;

/**
 * Detector Callback
 */
class DetectorCallback implements DelegateHost.DetectorListener {
    final RemoteFaceDetector detector;

    DetectorCallback(RemoteFaceDetector host) {
        this.detector = host;
    }
}
