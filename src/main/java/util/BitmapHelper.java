/*
 * Turns camera frames into ARGB bitmaps, rotates bitmaps and empties the cache directory. Both
 * frame paths end in fromNv21, fromImage first repacking YUV_420_888 planes into NV21; every pixel
 * then goes through yuvToArgb's fixed-point math and clamp.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import androidx.exifinterface.media.ExifInterface;

import com.otaliastudios.cameraview.frame.Frame;

import java.io.File;
import java.nio.ByteBuffer;

public class BitmapHelper {

    /** Deletes the files the SDK left in its cache directory. */
    public void clearCache(String storage) {
        if (storage == null) {
            return;
        }
        File[] files = new File(storage).listFiles();
        // listFiles gives null for a missing or unreadable directory; only direct children are
        // deleted, and non-empty subdirectories stay, since File.delete removes only empty ones.
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** An NV21 preview frame as an unrotated bitmap. */
    public Bitmap fromFrame(Frame frame) {
        byte[] data = frame.getData();
        return fromNv21(data, frame.getSize().getWidth(), frame.getSize().getHeight());
    }

    /** A YUV_420_888 camera image as an unrotated bitmap. */
    public Bitmap fromImage(Image image) {
        Image.Plane[] planes = image.getPlanes();
        int width = image.getWidth();
        int height = image.getHeight();
        // NV21 takes width*height luma bytes plus half as many chroma bytes: for a 4x2 image that
        // is 12 bytes, luma at 0–7, V at 8 and 10, U at 9 and 11.
        byte[] nv21 = new byte[width * height * 3 / 2];
        copyPlane(planes[0], width, height, nv21, 0, 1);
        // In YUV_420_888 plane 2 is V and plane 1 is U, so V fills the even chroma slots and U the
        // odd ones.
        copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
        copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
        return fromNv21(nv21, width, height);
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row and pixel strides let padded rows and interleaved planes be read by absolute
                // index, leaving the buffer's position untouched.
                out[offset + (y * width + x) * step] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
    }

    /** NV21: the luma plane, then interleaved V and U at half resolution. */
    private static Bitmap fromNv21(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // One chroma row of width VU bytes serves two luma rows, and x & ~1 gives pixels 2k
            // and 2k+1 the same pair.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max((data[y * width + x] & 0xff) - 16, 0);
                int uv = uvRow + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                argb[y * width + x] = yuvToArgb(luma, u, v);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int yuvToArgb(int luma, int u, int v) {
        int y1192 = 1192 * luma;
        int r = clamp(y1192 + 1634 * v);
        int g = clamp(y1192 - 833 * v - 400 * u);
        int b = clamp(y1192 + 2066 * u);
        // Channels are at 1024× scale, clamped to 18 bits, and each mask keeps bits 10–17: luma
        // 219 with u = v = 0 gives 261048, which is 254 in every channel.
        return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 262143);
    }

    /** The clockwise rotation that an EXIF orientation value asks for. */
    public static int toDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                // Any other value, the flipped orientations included, means no rotation.
                return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // A null bitmap or zero degrees returns the same instance; otherwise a new filtered bitmap
        // is made, with width and height swapped for 90 or 270.
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
