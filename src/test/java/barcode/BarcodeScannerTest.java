package barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    /** A landscape NV21 preview frame (grey luminance plane, then chroma) with the code in its middle. */
    private static byte[] frame(BitMatrix code) {
        byte[] data = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
        Arrays.fill(data, (byte) 0xC0);
        if (code != null) {
            int left = (PREVIEW_WIDTH - code.getWidth()) / 2;
            int top = (PREVIEW_HEIGHT - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    data[(top + y) * PREVIEW_WIDTH + left + x] = code.get(x, y) ? (byte) 0x10 : (byte) 0xF0;
                }
            }
        }
        return data;
    }

    /** Hands a frame to the one-shot preview callback, which the frame uses up, as the camera does. */
    private static void deliver(Camera camera, byte[] data) {
        Camera.PreviewCallback callback = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
        camera.setOneShotPreviewCallback(null);
        callback.onPreviewFrame(data, camera);
    }

    @Test
    public void previewFrameWithCodeReachesTheHandlerOnceOnTheMainThread() throws Exception {
        // The back camera is mounted a quarter turn off, as on phones held upright.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        camera.setParameters(parameters);

        BarcodeScanner scanner = new BarcodeScanner(RuntimeEnvironment.getApplication());
        scanner.layout(0, 0, 480, 640);
        final List<Result> results = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        scanner.setResultHandler(new BarcodeScanner.ResultHandler() {
            @Override
            public void handleResult(Result rawResult) {
                results.add(rawResult);
                threads.add(Thread.currentThread());
            }
        });
        scanner.setupCameraPreview(camera, 0);

        // A frame without a code re-arms the one-shot callback.
        deliver(camera, frame(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertSame(scanner, ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));
        // So does a frame whose handling fails, here one shorter than the preview size.
        deliver(camera, new byte[16]);
        assertSame(scanner, ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));

        // A frame with a code is not re-armed; a second frame decoded before the main thread runs
        // still gives only one result, which arrives on the main thread and stops the preview.
        byte[] withCode = frame(new QRCodeWriter().encode("ID-7731", BarcodeFormat.QR_CODE, 240, 240));
        deliver(camera, withCode);
        assertNull(ReflectionHelpers.getField(shadowOf(camera), "previewCallback"));
        scanner.onPreviewFrame(withCode, camera);
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertEquals("ID-7731", results.get(0).getText());
        assertEquals(BarcodeFormat.QR_CODE, results.get(0).getBarcodeFormat());
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
        assertFalse(shadowOf(camera).isPreviewing());
    }
}
