/*
 * Produces 2D face detection results for vision frames through the shared remote detector.
 * getInstance caches one analyzer per key built from the context's options and the face options,
 * and prepares the remote detector on every call. analyseFrameAsync copies the frame and runs
 * detection in a background task, yielding an empty list when no model is available.
 */
package vision.face;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import app.face.FaceResultConverter;
import app.face.RemoteFaceDetector;
import logging.Logger;
import vision.face.parcel.DetectorOptions;
import taskapi.BackgroundTasks;
import taskapi.Task;
import tracking.TrackingState;
import vision.DetectContext;
import vision.DetectorKey;
import vision.VisionAnalyzer;
import vision.VisionFrame;

public final class FaceAnalyzer extends VisionAnalyzer {
    private static final String TAG = "FaceAnalyzer";
    /**
     * Read and written only inside the static synchronized getInstance. The key relies on
     * FaceDetectorOptions.equals and hashCode.
     */
    private static Map analyzerCache = new HashMap();
    private FaceDetectorOptions options;
    private DetectContext detector;

    private Object lock = null;
    private TrackingState trackingState = null;

    private FaceAnalyzer(DetectContext detector, FaceDetectorOptions options) {
        this.detector = detector;
        this.options = options;
        this.trackingState = new TrackingState();
        this.lock = new Object();
    }

    // Reuses one analyzer per detector/options pair and (re)initialises the remote detector.
    public static synchronized FaceAnalyzer getInstance(DetectContext detector, FaceDetectorOptions options) {
        Logger.debug(TAG, "create 2D MLFaceAnalyzer");
        DetectorKey detectorKey = DetectorKey.of(detector.getOptions(), options);
        FaceAnalyzer faceAnalyser = (FaceAnalyzer) analyzerCache.get(detectorKey);
        // On a cache hit, the returned analyzer keeps the DetectContext from its first creation,
        // not the one passed now.
        if (faceAnalyser == null) {
            faceAnalyser = new FaceAnalyzer(detector, options);
            analyzerCache.put(detectorKey, faceAnalyser);
        }

        // Runs even for cached analyzers, so each call sets up and initialises the remote detector
        // again with the converted options.
        RemoteFaceDetector.getInstance().setup(detector.getContext());
        DetectorOptions nativeOptions = FaceResultConverter.toNativeConfig(RemoteFaceDetector.getInstance().convertConfig(options));
        RemoteFaceDetector.getInstance().initialize(detector.getContext(), nativeOptions);

        return faceAnalyser;
    }

    public Task analyseFrameAsync(VisionFrame inputFrame) {
        Logger.debug(TAG, "enter asyncAnalyseFrame");

        inputFrame.prepare();
        final VisionFrame copy = inputFrame.copy(false, true);
        // Rewinds the copy's buffer so the detector reads it from the start.
        if(copy.getBuffer() != null) {
            copy.getBuffer().rewind();
        }

        return BackgroundTasks.callAsync(new Callable() {
            @Override
            public List call() {
                List faceParcelList;
                // Model availability is checked when the task runs on the background thread, not
                // when it is submitted.
                if(FaceAnalyzer.this.hasModel()) {
                    faceParcelList = RemoteFaceDetector.getInstance().detectFaces2D(copy, FaceAnalyzer.this.options, FaceAnalyzer.this.detector);
                } else {
                    faceParcelList = new ArrayList();
                }

                if(faceParcelList.isEmpty()) {
                    Logger.warn(TAG, "asyncAnalyseFrame faceParcelList is empty!");
                }

                return faceParcelList;
            }
        });
    }

    public boolean hasModel() {
        return RemoteFaceDetector.getInstance().isAvailable(detector.getContext());
    }
}
