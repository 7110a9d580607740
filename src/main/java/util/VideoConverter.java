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

    private static final int FRAME_RATE = 15;

    public void convert(List<FrameEntry> frames, String outputPath, VideoConvertListener listener) {
        String result;
        try {
            List<FrameEntry> copy = new ArrayList<>(frames);
            if (copy.isEmpty()) {
                throw new IllegalArgumentException("No frames to convert");
            }
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(new File(outputPath), FRAME_RATE);
            int width = -1;
            int height = -1;
            for (FrameEntry frame : copy) {
                Bitmap upright = BitmapHelper.rotateBitmap(frame.bitmap, frame.rotation);
                if (width < 0) {
                    width = upright.getWidth() & ~1;
                    height = upright.getHeight() & ~1;
                }
                if (upright.getWidth() < width || upright.getHeight() < height) {
                    continue;
                }
                encoder.encodeNativeFrame(toPicture(upright, width, height));
            }
            encoder.finish();
            result = "success";
        } catch (Exception | OutOfMemoryError e) {
            result = String.valueOf(e.getMessage());
        }
        listener.onConverted(result);
    }

    private static Picture toPicture(Bitmap bitmap, int width, int height) {
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 3;
                rgb[i] = (byte) (((row[x] >> 16) & 0xff) - 128);
                rgb[i + 1] = (byte) (((row[x] >> 8) & 0xff) - 128);
                rgb[i + 2] = (byte) ((row[x] & 0xff) - 128);
            }
        }
        return picture;
    }
}
