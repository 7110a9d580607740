package media;

import android.graphics.Bitmap;

/** One captured camera frame and the rotation that turns it upright. */
public class FrameEntry {
    public final Bitmap bitmap;
    public final int rotation;

    public FrameEntry(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }
}
