package passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.jmrtd.lds.AbstractImageInfo;
import org.jmrtd.lds.ImageInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ImageDecoderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void decodesJpeg2000WsqAndPngIntoBitmaps() throws Exception {
        // A JPEG 2000 image record comes back as a Bitmap and its PNG in Base64.
        BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_3BYTE_BGR);
        image.setRGB(0, 0, 0xFF0000);
        image.setRGB(4, 2, 0x00FF00);
        EncodedImage encoded = ImageDecoder.readEncodedImage(context, record(jp2(image), ImageInfo.JPEG2000_MIME_TYPE, 0));
        assertEquals(5, encoded.getImage().getWidth());
        assertEquals(3, encoded.getImage().getHeight());
        assertEquals(0xFFFF0000, encoded.getImage().getPixel(0, 0));
        assertEquals(0xFF00FF00, encoded.getImage().getPixel(4, 2));
        byte[] png = Base64.decode(encoded.getBase64(), Base64.DEFAULT);
        assertEquals(0xFF00FF00, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(4, 2));

        // A WSQ fingerprint: grey 200 becomes an opaque 0xFFC8C8C8, width and height kept apart.
        Bitmap wsq = ImageDecoder.decodeImage(context, "IMAGE/X-WSQ", new ByteArrayInputStream(greyWsq(64, 48, 200)));
        assertEquals(64, wsq.getWidth());
        assertEquals(48, wsq.getHeight());
        assertEquals(0xFFC8C8C8, wsq.getPixel(63, 47));

        // Any other type goes to BitmapFactory.
        Bitmap source = Bitmap.createBitmap(new int[] {0xFF0000FF, 0xFFFFFFFF}, 2, 1, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
        Bitmap decoded = ImageDecoder.decodeImage(context, "image/png", new ByteArrayInputStream(pngOut.toByteArray()));
        assertEquals(0xFF0000FF, decoded.getPixel(0, 0));
    }

    @Test
    public void brokenOrShortImagesGiveNullOrAnEmptyEncodedImage() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(ImageDecoder.decodeImage(context, "image/jpeg", new ByteArrayInputStream(new byte[] {1, 2, 3, 4})));

        // The record claims more bytes than its stream holds: readFully fails and nothing is set.
        byte[] jp2 = jp2(new BufferedImage(2, 2, BufferedImage.TYPE_3BYTE_BGR));
        EncodedImage encoded = ImageDecoder.readEncodedImage(context, record(jp2, ImageInfo.JPEG2000_MIME_TYPE, jp2.length / 2));
        assertNull(encoded.getImage());
        assertNull(encoded.getBase64());

        // A whole record that no decoder can read comes back empty too.
        encoded = ImageDecoder.readEncodedImage(context, record(new byte[] {1, 2, 3, 4}, "image/jpeg", 0));
        assertNull(encoded.getImage());
        assertNull(encoded.getBase64());
    }

    /** A jmrtd image record; a cut stream holds only the first cut bytes of the image it reports. */
    private static ImageInfo record(final byte[] data, String mimeType, final int cut) throws Exception {
        return new AbstractImageInfo(ImageInfo.TYPE_PORTRAIT, 0, 0, new ByteArrayInputStream(data), data.length, mimeType) {
            @Override
            public InputStream getImageInputStream() {
                return cut == 0 ? super.getImageInputStream() : new ByteArrayInputStream(data, 0, cut);
            }

            @Override
            public long getRecordLength() {
                return data.length;
            }

            @Override
            protected void readObject(InputStream in) {
            }

            @Override
            protected void writeObject(OutputStream out) {
            }
        };
    }

    private static byte[] jp2(BufferedImage image) throws Exception {
        ImageWriter writer = new J2KImageWriterSpi().createWriterInstance(null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out);
        writer.setOutput(stream);
        J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
        param.setLossless(true);
        param.setFilter(J2KImageWriteParam.FILTER_53);
        writer.write(null, new IIOImage(image, null, null), param);
        stream.close();
        return out.toByteArray();
    }

    /** A WSQ file whose wavelet coefficients are all zero, so every pixel is the mean shift. */
    private static byte[] greyWsq(int width, int height, int grey) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream wsq = new DataOutputStream(out);
        wsq.writeShort(0xFFA0); // start of image
        wsq.writeShort(0xFFA4); // transform table: 7- and 9-tap filters, all taps zero
        wsq.writeShort(58);
        wsq.writeByte(7);
        wsq.writeByte(9);
        wsq.write(new byte[9 * 6]);
        wsq.writeShort(0xFFA5); // quantization table: every bin zero, so no subband is read
        wsq.writeShort(389);
        wsq.write(new byte[3 + 64 * 6]);
        wsq.writeShort(0xFFA2); // frame header
        wsq.writeShort(17);
        wsq.writeByte(0);
        wsq.writeByte(255);
        wsq.writeShort(height);
        wsq.writeShort(width);
        wsq.writeByte(0);
        wsq.writeShort(grey); // mean shift
        wsq.writeByte(0);
        wsq.writeShort(1); // rescale
        wsq.writeByte(2);
        wsq.writeShort(0);
        wsq.writeShort(0xFFA1); // end of image
        return out.toByteArray();
    }
}
