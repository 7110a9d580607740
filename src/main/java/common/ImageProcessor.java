package common;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves a captured photo and gives it back. */
public class ImageProcessor {

    /**
     * Writes the bitmap to face.jpg in dir and returns it. The bitmap is already upright (the
     * picture's rotation is applied when it is decoded), so it is returned as it is, also when the
     * file cannot be written.
     */
    public Bitmap process(File dir, Bitmap bitmap) {
        File file = new File(dir, "face.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // The photo is still shown and sent; only the saved copy is missing.
        }
        return bitmap;
    }
}
