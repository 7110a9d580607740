/*
 * Raises camera events by hand for the tests. It can send a preview frame through every frame
 * processor registered on a CameraView, or hand a finished video to every listener. It sits in the
 * camera library's own package, where it reaches CameraView's mFrameProcessors and mListeners
 * directly.
 */
package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameManager;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import android.graphics.ImageFormat;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Plays the camera's part for tests: NV21 preview frames to the frame processors, a video result to the listeners. */
public final class CameraViewDriver {

    private CameraViewDriver() {
    }

    /** Runs the view's frame processors on a worker thread, as the camera does, and waits for them. */
    public static void sendFrame(CameraView view, byte[] nv21, int width, int height, int rotation) throws Exception {
        // Frame's constructor and setContent are called by reflection with access forced.
        // setContent receives the NV21 bytes, the current time, the rotation (passed for both
        // rotation arguments), the size and the NV21 format.
        Constructor<Frame> constructor = Frame.class.getDeclaredConstructor(FrameManager.class);
        constructor.setAccessible(true);
        Frame frame = constructor.newInstance(new ByteBufferFrameManager(1, null));
        Method setContent = Frame.class.getDeclaredMethod("setContent", Object.class, long.class, int.class, int.class, Size.class, int.class);
        setContent.setAccessible(true);
        setContent.invoke(frame, nv21, System.currentTimeMillis(), rotation, rotation, new Size(width, height), ImageFormat.NV21);
        // The processor list is copied so that processors added or removed meanwhile do not
        // disturb the loop. join makes the call return only after every processor has run.
        List<FrameProcessor> processors = new ArrayList<>(view.mFrameProcessors);
        Thread worker = new Thread(() -> {
            for (FrameProcessor processor : processors) {
                processor.process(frame);
            }
        });
        worker.start();
        worker.join();
    }

    public static void videoTaken(CameraView view, File file) {
        // Only the file is set on this result. Listeners are called on the caller's thread, in
        // list order, over a copy of the list.
        VideoResult.Stub stub = new VideoResult.Stub();
        stub.file = file;
        VideoResult result = new VideoResult(stub);
        for (CameraListener listener : new ArrayList<>(view.mListeners)) {
            listener.onVideoTaken(result);
        }
    }
}
