/*
 * Raises single camera events for the tests, either through the view's own callback dispatcher or
 * by building result objects directly from their stubs.
 */
package com.otaliastudios.cameraview;

import java.io.File;

/** The camera's other events for the ekyc110 tests (CameraViewDriver sends frames and videos). */
public final class Ekyc110Camera {
    private Ekyc110Camera() {
    }

    public static void recordingStarted(CameraView view) {
        view.mCameraCallbacks.dispatchOnVideoRecordingStart();
    }

    public static VideoResult video(File file) {
        VideoResult.Stub stub = new VideoResult.Stub();
        stub.file = file;
        // Unlike CameraViewDriver.videoTaken, this result is marked as a snapshot.
        stub.isSnapshot = true;
        return new VideoResult(stub);
    }

    public static void pictureTaken(CameraView view, byte[] jpeg) {
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.data = jpeg;
        stub.format = com.otaliastudios.cameraview.controls.PictureFormat.JPEG;
        view.mCameraCallbacks.dispatchOnPictureTaken(stub);
    }
}
