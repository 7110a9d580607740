package vision;

import android.graphics.Bitmap;
import android.os.SystemClock;

import java.nio.ByteBuffer;

/**
 * One image to analyse: a bitmap, or NV21 bytes with their metadata.
 */
public class VisionFrame {
    private Bitmap bitmap;
    private ByteBuffer buffer;
    private Metadata metadata;

    public VisionFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public VisionFrame(ByteBuffer nv21, Metadata metadata) {
        this.buffer = nv21;
        this.metadata = metadata;
    }

    private VisionFrame(Bitmap bitmap, ByteBuffer buffer, Metadata metadata) {
        this.bitmap = bitmap;
        this.buffer = buffer;
        this.metadata = metadata;
    }

    // A bitmap frame without metadata takes the bitmap's size, no rotation and the current time.
    public void prepare() {
        if (this.metadata == null && this.bitmap != null) {
            this.metadata = new Metadata(this.bitmap.getWidth(), this.bitmap.getHeight(), 0,
                    SystemClock.elapsedRealtime(), 0);
        }
    }

    /**
     * A new frame with the same metadata. The bitmap and the buffer's bytes are copied when asked,
     * otherwise shared; a copied buffer holds the bytes from the source's position to its limit.
     */
    public VisionFrame copy(boolean copyBitmap, boolean copyBuffer) {
        Bitmap bitmapCopy = this.bitmap;
        if (copyBitmap && this.bitmap != null) {
            bitmapCopy = this.bitmap.copy(this.bitmap.getConfig(), false);
        }
        ByteBuffer bufferCopy = this.buffer;
        if (copyBuffer && this.buffer != null) {
            ByteBuffer source = this.buffer.duplicate();
            bufferCopy = ByteBuffer.allocate(source.remaining());
            bufferCopy.put(source);
            bufferCopy.flip();
        }
        return new VisionFrame(bitmapCopy, bufferCopy, this.metadata);
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public Metadata getMetadata() {
        return this.metadata;
    }

    /**
     * Size, rotation (0 to 3, in quarter turns), timestamp and id of a frame.
     */
    public static class Metadata {
        private final int width;
        private final int height;
        private final int rotation;
        private final long timestamp;
        private final int frameId;

        public Metadata(int width, int height, int rotation, long timestamp, int frameId) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.timestamp = timestamp;
            this.frameId = frameId;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public int getRotation() {
            return this.rotation;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public int getFrameId() {
            return this.frameId;
        }
    }
}
