/*
 * Encodes a list of bitmaps, each turned upright by its own rotation, into an MP4 at a fixed frame
 * rate. convert fixes the output size from the first frame, encodes each kept frame through
 * toPicture, and reports one outcome string to the listener.
 */
package util;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.FrameEntry;

/**
 * Encodes captured frames, each turned upright, into an H.264 MP4 with jcodec. The listener gets
 * "success" or the error's message.
 */
public class VideoConverter {

    /**
     * Frames per second, so 30 kept frames give two seconds of video.
     */
    private static final int FRAME_RATE = 15;

    public void convert(List<FrameEntry> frames, String outputPath, VideoConvertListener listener) {
        String result;
        try {
            // The loop walks a snapshot, so later changes to the caller's list don't reach it.
            List<FrameEntry> copy = new ArrayList<>(frames);
            if (copy.isEmpty()) {
                throw new IllegalArgumentException("No frames to convert");
            }
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(outputPath), FRAME_RATE);
            int width = -1;
            int height = -1;
            for (FrameEntry frame : copy) {
                boolean quarterTurn = frame.rotation % 180 != 0;
                int uprightWidth = quarterTurn ? frame.bitmap.getHeight() : frame.bitmap.getWidth();
                int uprightHeight = quarterTurn ? frame.bitmap.getWidth() : frame.bitmap.getHeight();
                if (width < 0) {
                    // The size comes from the first frame, rounded down to even: an upright
                    // 481x640 frame gives 480x640 for the whole video.
                    width = uprightWidth & ~1;
                    height = uprightHeight & ~1;
                }
                // Frames smaller than that size in either direction are skipped; larger ones are
                // cropped to their top-left part.
                if (uprightWidth < width || uprightHeight < height) {
                    continue;
                }
                encoder.encodeNativeFrame(toPicture(frame.bitmap, frame.rotation, width, height));
            }
            encoder.finish();
            result = "success";
        } catch (Exception | OutOfMemoryError e) {
            // Out-of-memory errors are caught too, and a null message becomes the text "null".
            result = String.valueOf(e.getMessage());
        }
        // The listener runs once, on the calling thread, after encoding has ended or failed.
        listener.onConverted(result);
    }

    /** The bitmap turned clockwise by rotation, cropped to width x height, as an RGB picture. */
    private static Picture toPicture(Bitmap bitmap, int rotation, int width, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel;
                // Rotation is brought into 0–359 first, so -90 is handled as 270.
                switch ((rotation % 360 + 360) % 360) {
                    case 90:
                        // For 90, output (x, y) reads source row h-1-x, column y, so the output's
                        // top-left is the source's bottom-left.
                        pixel = pixels[(h - 1 - x) * w + y];
                        break;
                    case 180:
                        pixel = pixels[(h - 1 - y) * w + (w - 1 - x)];
                        break;
                    case 270:
                        pixel = pixels[x * w + (w - 1 - y)];
                        break;
                    default:
                        pixel = pixels[y * w + x];
                }
                int i = (y * width + x) * 3;
                // Channels are shifted by 128 into the signed byte range, so 0 becomes -128 and
                // 255 becomes 127.
                rgb[i] = (byte) (((pixel >> 16) & 0xff) - 128);
                rgb[i + 1] = (byte) (((pixel >> 8) & 0xff) - 128);
                rgb[i + 2] = (byte) ((pixel & 0xff) - 128);
            }
        }
        return picture;
    }
}
