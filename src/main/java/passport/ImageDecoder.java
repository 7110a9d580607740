package passport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.gemalto.jp2.JP2Decoder;

import org.jmrtd.lds.ImageInfo;
import org.jnbis.api.handler.WsqHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image decoder
 */
public abstract class ImageDecoder {


    /**
     * Decode image
     *
     * @param context Context
     * @param type    String image type
     * @param inputStream   Image in fixed format.
     * @return Image (Bitmap)
     */
    public static Bitmap decodeImage(Context context, String type, InputStream inputStream) throws IOException {

        Bitmap bitmap;

        // The type is compared case-insensitively, and both "image/jpeg2000" and "image/jp2" go to
        // the JPEG 2000 decoder.
        if (type.equalsIgnoreCase("image/jpeg2000") || type.equalsIgnoreCase("image/jp2")) {
            JP2Decoder decoder = new JP2Decoder(inputStream);
            bitmap = decoder.decode();
        } else if (type.equalsIgnoreCase("image/x-wsq")) {
            WsqHandler wsqDecoder = new WsqHandler();
            org.jnbis.api.model.Bitmap wsqImage = wsqDecoder.decode(inputStream).asBitmap();

            byte[] bytes = wsqImage.getPixels();
            int alpha = 0xFF;
            // One ARGB int per grey byte, so the pixel count equals the byte count.
            int[] pixels = new int[bytes.length];

            // expand each grey byte into an opaque ARGB pixel
            for (int i = 0, len = bytes.length; i < len; i++) {
                // Java bytes are signed, so the mask is required: grey 200 is stored as -56 and
                // without the mask would fill the upper bits. With it, 0xC8 becomes 0xFFC8C8C8.
                int pixel = bytes[i] & 0xFF;

                pixels[i] = alpha << 24 | pixel << 16 | pixel << 8 | pixel;
            }

            // The same value serves as stride and width, so the rows must be packed with no
            // padding between them.
            bitmap = Bitmap.createBitmap(pixels, 0, wsqImage.getWidth(), wsqImage.getWidth(), wsqImage.getHeight(), Bitmap.Config.ARGB_8888);
        } else {
            // Any other type goes to BitmapFactory, which returns null for data it cannot decode.
            bitmap = BitmapFactory.decodeStream(inputStream);
        }

        return bitmap;
    }


    /**
     * Read and decode an encoded image
     *
     * @param context         Context
     * @param imageDataSource imageDataSource
     * @return Decoded image (Bitmap) together with its PNG form in Base64
     */
    public static EncodedImage readEncodedImage(Context context, ImageInfo imageDataSource) {

        EncodedImage encodedImage = new EncodedImage();
        // Get the contents of an InputStream as a byte[].
        int contentLength = imageDataSource.getImageLength();
        DataInputStream dataInputStream = new DataInputStream(imageDataSource.getImageInputStream());
        // The buffer is sized exactly to the reported length. readFully blocks until it is full
        // and throws EOFException if the stream ends early.
        byte[] imageInByte = new byte[contentLength];

        try {

            // Read image data
            dataInputStream.readFully(imageInByte, 0, contentLength);
            InputStream inputStream = new ByteArrayInputStream(imageInByte, 0, contentLength);

            Bitmap bitmap = decodeImage(context, imageDataSource.getMimeType(), inputStream);
            if (bitmap == null) {
                return encodedImage;
            }

            encodedImage.setImage(bitmap);

            // Convert Bitmap to Base64 String
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            // Base64.DEFAULT inserts a line break every 76 characters, so readers of this text
            // must accept wrapped output.
            encodedImage.setBase64(Base64.encodeToString(byteArray, Base64.DEFAULT));

        } catch (IOException e) {
            e.printStackTrace();
        }


        // After a read or decode failure, the returned object may have neither field set.
        return encodedImage;
    }

}
