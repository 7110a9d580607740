/*
 * Overrides detectFaces to analyse each camera frame with a FaceAnalyzer. The frame is wrapped as
 * a VisionFrame, analysed, and waited for on the calling thread. Every face found is rebuilt with
 * its box turned upright by upright, along with its Euler angles and its eye-open and smile
 * probabilities.
 */
package com.obrarel.e_verification_sdk.faceliveness;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.otaliastudios.cameraview.frame.Frame;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.tasks.TaskUtils;
import taskapi.Task;
import vision.DetectContext;
import vision.VisionFrame;
import vision.face.Face;
import vision.face.FaceAnalyzer;
import vision.face.FaceDetectorOptions;

/**
 * The liveness screen for devices with HMS Core only: the same flow, with the frames analysed by
 * vision.face.FaceAnalyzer.
 */
public class FaceLivenessMatchingHMS extends FaceLivenessMatchingAuto {

    private FaceAnalyzer analyzer;

    @Override
    protected List<d8.a_2> detectFaces(b8.a_2 inputImage, Frame frame, Bitmap bitmap) throws Exception {
        // Created on first use and kept for the activity's life.
        if (analyzer == null) {
            analyzer = FaceAnalyzer.getInstance(new DetectContext(this), new FaceDetectorOptions.Builder().build());
        }
        int width = frame.getSize().getWidth();
        int height = frame.getSize().getHeight();
        // Byte-array frames go in with their size and their rotation in quarter turns (270 degrees
        // gives 3); other frame data falls back to the given bitmap.
        VisionFrame visionFrame = frame.getDataClass() == byte[].class
                ? new VisionFrame(ByteBuffer.wrap((byte[]) frame.getData()), new VisionFrame.Metadata(width, height, frame.getRotationToUser() / 90, frame.getTime(), 0))
                : new VisionFrame(bitmap);

        // The analyzer gives boxes in the frame's own orientation; the screen works upright.
        List<d8.a_2> faces = new ArrayList<>();
        // Frames arrive on the camera's worker thread, which waits here for the analysis.
        Task task = analyzer.analyseFrameAsync(visionFrame);
        // Polls every 2 ms; an interrupt throws InterruptedException out of detectFaces.
        while (!task.isComplete()) {
            Thread.sleep(2);
        }
        for (Object found : (List<?>) TaskUtils.await(task)) {
            Face face = (Face) found;
            faces.add(new d8.a_2(upright(face.getBoundingBox(), width, height, frame.getRotationToUser()),
                    face.getEulerX(), face.getEulerY(), face.getEulerZ(),
                    face.getLeftEyeOpenProbability(), face.getRightEyeOpenProbability(), face.getSmilingProbability()));
        }
        return faces;
    }

    private static Rect upright(Rect r, int w, int h, int rotation) {
        // Normalises the angle into 0 to 359, so -90 becomes 270; angles that are not 90, 180 or
        // 270 keep the box as it is.
        switch ((rotation % 360 + 360) % 360) {
            case 90:
                // For a 640x480 frame, box (100,50,200,150) becomes (330,100,430,200) in the
                // 480-wide upright frame.
                return new Rect(h - r.bottom, r.left, h - r.top, r.right);
            case 180:
                return new Rect(w - r.right, h - r.bottom, w - r.left, h - r.top);
            case 270:
                return new Rect(r.top, w - r.right, r.bottom, w - r.left);
            default:
                return r;
        }
    }
}
