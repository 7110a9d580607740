package qj;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Stand-in for the camera barcode view of a barcode-scanner library that no registry serves, under
 * the short name the code uses. A plain view: the camera it shows is the device's. The framing
 * rectangle is a centred square of three quarters of the view's smaller side.
 */
public abstract class a_2 extends FrameLayout implements Camera.PreviewCallback {

    private Camera camera;
    private int cameraId;

    public a_2(Context context) {
        super(context);
    }

    /** Shows the given camera's preview here; its frames come to onPreviewFrame one at a time. */
    public void setupCameraPreview(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
        camera.setOneShotPreviewCallback(this);
        camera.startPreview();
    }

    /** Stops the preview (after a result). */
    public void h() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /** Framing rectangle in preview coordinates, or null before the view has a size. */
    public Rect b(int previewWidth, int previewHeight) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth == 0 || viewHeight == 0) {
            return null;
        }
        int side = Math.min(viewWidth, viewHeight) * 3 / 4;
        int left = (viewWidth - side) / 2;
        int top = (viewHeight - side) / 2;
        return new Rect(left * previewWidth / viewWidth, top * previewHeight / viewHeight,
                (left + side) * previewWidth / viewWidth, (top + side) * previewHeight / viewHeight);
    }

    /** Quarter turns clockwise that bring the camera's frames upright on the screen. */
    public int getRotationCount() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        int orientation;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            orientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            orientation = (info.orientation - degrees + 360) % 360;
        }
        return orientation / 90;
    }

    /** The luminance plane of a preview frame turned upright (getRotationCount quarter turns). */
    public byte[] c(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        for (int turn = getRotationCount(); turn > 0; turn--) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - 1 - y] = data[y * width + x];
                }
            }
            data = rotated;
            int tmp = width;
            width = height;
            height = tmp;
        }
        return data;
    }
}
