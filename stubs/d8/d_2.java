package d8;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

import device.FaceFeatureFinder;

/**
 * Stands in for the on-device face detector (not served by any public registry). It finds the face
 * as the region whose brightness stands out from the frame's border (the background), and gives
 * its box in upright coordinates, with the head angles and the eye and smile probabilities that
 * device.FaceFeatureFinder reads inside it.
 */
public class d_2 {
    private static final int CONTRAST = 40;

    public Task<List<a_2>> M(b8.a_2 image) {
        List<a_2> faces = new ArrayList<>();
        Rect box = findFace(image);
        if (box != null) {
            float[] f = FaceFeatureFinder.read(image.luma, image.width, box, image.rotation);
            faces.add(new a_2(upright(box, image.width, image.height, image.rotation), f[0], f[1], f[2], f[3], f[4], f[5]));
        }
        return Tasks.forResult(faces);
    }

    private static Rect findFace(b8.a_2 image) {
        int w = image.width;
        int h = image.height;
        long border = 0;
        for (int x = 0; x < w; x++) {
            border += (image.luma[x] & 0xff) + (image.luma[(h - 1) * w + x] & 0xff);
        }
        for (int y = 0; y < h; y++) {
            border += (image.luma[y * w] & 0xff) + (image.luma[y * w + w - 1] & 0xff);
        }
        int background = (int) (border / (2L * (w + h)));

        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs((image.luma[y * w + x] & 0xff) - background) > CONTRAST) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Fewer than 1 % of the pixels is noise, not a face.
        if (count * 100 < w * h) {
            return null;
        }
        return new Rect(left, top, right + 1, bottom + 1);
    }

    private static Rect upright(Rect r, int w, int h, int rotation) {
        switch ((rotation % 360 + 360) % 360) {
            case 90:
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
