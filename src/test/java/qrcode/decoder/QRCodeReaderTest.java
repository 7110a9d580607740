/*
 * Tests this package's QRCodeReader on codes drawn by zxing's QRCodeWriter. image renders a
 * BitMatrix as opaque black and white pixels and binarizes them again. One code decodes both by
 * detection, which reports finder points, and with the PURE_BARCODE hint, which reports none. A
 * blank image and a filled non-square box both fail with NotFoundException either way.
 */
package qrcode.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

import org.junit.Test;

public class QRCodeReaderTest {

    private static BinaryBitmap image(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Set modules become opaque black and the rest opaque white, so HybridBinarizer
                // recovers the same matrix.
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    @Test
    public void decodesQrImageWithAndWithoutPureBarcode() throws Exception {
        // 210 by 210 pixels, with the writer's default quiet zone around the modules.
        BitMatrix code = new QRCodeWriter().encode("https://example.org/id?n=42", BarcodeFormat.QR_CODE, 210, 210);
        QRCodeReader reader = new QRCodeReader();

        // The detector finds the code in the picture and reports its finder points.
        Result detected = reader.decode(image(code));
        assertEquals("https://example.org/id?n=42", detected.getText());
        assertEquals(BarcodeFormat.QR_CODE, detected.getBarcodeFormat());
        // At least the three finder patterns; more points may be reported.
        assertTrue(detected.getResultPoints().length >= 3);
        assertTrue(detected.getResultMetadata().containsKey(ResultMetadataType.ERROR_CORRECTION_LEVEL));

        // PURE_BARCODE samples the modules directly and gives no points.
        Result pure = reader.decode(image(code), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals("https://example.org/id?n=42", pure.getText());
        assertEquals(0, pure.getResultPoints().length);
    }

    @Test
    public void imageWithoutCodeIsNotFound() throws Exception {
        BitMatrix blank = new BitMatrix(120, 120);
        BitMatrix box = new BitMatrix(120, 120);
        // setRegion takes left, top, width and height, giving a 60 by 40 box, which cannot be a
        // square code.
        box.setRegion(30, 30, 60, 40);
        QRCodeReader reader = new QRCodeReader();
        // Each image must fail both with and without the hint.
        for (BitMatrix matrix : new BitMatrix[] {blank, box}) {
            try {
                reader.decode(image(matrix));
                fail("decoded an image without a code");
            } catch (NotFoundException expected) {
            }
            try {
                // With PURE_BARCODE: no black pixel at all, or a box that is not square.
                reader.decode(image(matrix), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
                fail("decoded an image without a code");
            } catch (NotFoundException expected) {
            }
        }
    }
}
