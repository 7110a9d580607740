/*
 * Decodes barcodes from camera preview frames with ZXing and hands the first hit to a registered
 * ResultHandler on the main thread. Each frame is cropped to the rectangle from b, binarized, and
 * tried as is and then inverted. On a miss the scanner registers itself again as a one-shot
 * preview callback so the next frame arrives; on a hit it does not re-arm. The MultiFormatReader
 * is built from getFormats at construction and rebuilt by setFormats. resultHandler is cleared
 * once a result is delivered, so a caller sets it again to scan for another code.
 */
package barcode;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import qj.f_2;

public class BarcodeScanner extends qj.a_2 {
    /**
     * Built by initReader with a POSSIBLE_FORMATS hint that decodeWithState reuses; it is reset
     * after every decode attempt.
     */
    private MultiFormatReader formatReader;
    /**
     * Read in onPreviewFrame and cleared inside the posted main-thread runnable; while null,
     * onPreviewFrame stops before any decoding.
     */
    private ResultHandler resultHandler;
    /**
     * Null until setFormats is called; while null, getFormats falls back to SUPPORTED_FORMATS.
     */
    private List customFormats;

    /**
     * Default set of 17 formats, used whenever no custom list is set.
     */
    public static final List SUPPORTED_FORMATS;

    static {
        SUPPORTED_FORMATS = new ArrayList();
        SUPPORTED_FORMATS.add(BarcodeFormat.AZTEC);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODABAR);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_39);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_93);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_128);
        SUPPORTED_FORMATS.add(BarcodeFormat.DATA_MATRIX);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_8);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_13);
        SUPPORTED_FORMATS.add(BarcodeFormat.ITF);
        SUPPORTED_FORMATS.add(BarcodeFormat.MAXICODE);
        SUPPORTED_FORMATS.add(BarcodeFormat.PDF_417);
        SUPPORTED_FORMATS.add(BarcodeFormat.QR_CODE);
        SUPPORTED_FORMATS.add(BarcodeFormat.RSS_14);
        SUPPORTED_FORMATS.add(BarcodeFormat.RSS_EXPANDED);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_A);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_E);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_EAN_EXTENSION);
    }

    public BarcodeScanner(Context context) {
        super(context);
        initReader();
    }

    /**
     * Builds a fresh reader on each call, which is how setFormats makes a new format list take
     * effect.
     */
    private void initReader() {
        Map hintMap = new EnumMap<>(DecodeHintType.class);
        hintMap.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        formatReader = new MultiFormatReader();
        formatReader.setHints(hintMap);
    }

    public Collection<BarcodeFormat> getFormats() {
        if (customFormats == null) {
            return SUPPORTED_FORMATS;
        }
        return customFormats;
    }

    /**
     * Crops the frame to the rectangle from b. Returns null when b gives no rectangle or when the
     * constructor rejects the crop, for example a rectangle reaching past the frame size; the
     * caller then skips decoding but still re-arms the callback.
     */
    public PlanarYUVLuminanceSource createLuminanceSource(byte[] data, int width, int height) {
        Rect rect = this.b(width, height);
        if (rect == null) {
            return null;
        } else {
            try {
                return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Snapshot of the handler. With none set, the method returns without re-arming the
        // one-shot callback, so frames stop arriving until the callback is registered again.
        final ResultHandler handler = resultHandler;
        if (handler == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            int width = size.width;
            int height = size.height;
            // When f_2.a returns 1, a rotation count of 1 or 3 swaps width and height, so a
            // 640x480 preview becomes 480x640; the bytes also pass through c before cropping.
            if (f_2.a(getContext()) == 1) {
                int rotationCount = getRotationCount();
                if (rotationCount == 1 || rotationCount == 3) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                data = c(data, camera);
            }
            final LuminanceSource source = createLuminanceSource(data, width, height);

            Result rawResult = null;
            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    // Decode failures and the listed runtime errors from the reader are swallowed
                    // so that the inverted pass can still run.
                    rawResult = formatReader.decodeWithState(bitmap);
                } catch (ReaderException re) {
                    // continue
                } catch (NullPointerException npe) {
                } catch (ArrayIndexOutOfBoundsException aoe) {
                } finally {
                    // Resets the reader after each attempt, whether or not it succeeded.
                    formatReader.reset();
                }

                // Try again with the derived luminance source
                if (rawResult == null) {
                    // Inverting lets codes printed light on dark decode. Only NotFoundException is
                    // caught here; other runtime errors fall through to the outer catch, which
                    // re-arms the callback.
                    LuminanceSource invertedSource = source.invert();
                    BinaryBitmap invertedBitmap = new BinaryBitmap(new HybridBinarizer(invertedSource));
                    try {
                        rawResult = formatReader.decodeWithState(invertedBitmap);
                    } catch (NotFoundException e) {
                    } finally {
                        formatReader.reset();
                    }
                }
            }

            final Result finalRawResult = rawResult;
            if (finalRawResult != null) {
                // Delivery is posted to the main looper so that handleResult runs there, whatever
                // thread delivered the frame.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The handler is taken and cleared first, so if several results are posted
                        // only the first reaches it; h runs before the handler is called.
                        ResultHandler tmpResultHandler = resultHandler;
                        resultHandler = null;
                        h();
                        if (tmpResultHandler != null) {
                            tmpResultHandler.handleResult(finalRawResult);
                        }
                    }
                });
            } else {
                // No code was found, so the next frame is requested.
                camera.setOneShotPreviewCallback(this);
            }
        } catch (RuntimeException e) {
            // A runtime exception ends handling for this frame, and the callback is re-armed for
            // the next one.
            e.toString();
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Replaces the format list and rebuilds the reader; passing null restores SUPPORTED_FORMATS.
     */
    public void setFormats(List<BarcodeFormat> formats) {
        customFormats = formats;
        initReader();
    }

    /**
     * Must be called again after each delivered result, because delivery clears it.
     */
    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    /**
     * Callback for a decoded code; handleResult is invoked on the main thread with the ZXing
     * Result.
     */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }
}
