package common;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import util.BitmapHelper;

/** Saves a captured photo and gives it back upright. */
public class ImageProcessor {

    /**
     * Writes the bitmap to face.jpg in dir and returns it turned by the saved file's EXIF
     * orientation; if the file cannot be written the bitmap is returned as it is.
     */
    public Bitmap process(File dir, Bitmap bitmap) {
        File file = new File(dir, "face.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return bitmap;
        }
        try {
            int orientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return BitmapHelper.rotateBitmap(bitmap, BitmapHelper.toDegrees(orientation));
        } catch (IOException e) {
            return bitmap;
        }
    }
}
