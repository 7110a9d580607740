package b8;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stands in for the on-device face detector's input image (not served by any public registry): the
 * frame's luma plane, its size and the clockwise rotation that turns it upright.
 */
public class a_2 {
    public final byte[] luma;
    public final int width;
    public final int height;
    public final int rotation;

    private a_2(byte[] luma, int width, int height, int rotation) {
        this.luma = luma;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /** A YUV byte frame (NV21 or YV12: the luma plane comes first). */
    public static a_2 b(byte[] data, int width, int height, int rotation, int format) {
        byte[] luma = new byte[width * height];
        System.arraycopy(data, 0, luma, 0, luma.length);
        return new a_2(luma, width, height, rotation);
    }

    /** A YUV_420_888 camera image. */
    public static a_2 d(Image image, int rotation) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luma[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        return new a_2(luma, width, height, rotation);
    }
}
