package com.gemalto.jp2;

import android.graphics.Bitmap;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Stand-in for the JPEG 2000 decoder of Gemalto's JP2ForAndroid (OpenJPEG over JNI), which no
 * registry serves: decodes a JP2 file or a J2K codestream with jai-imageio-jpeg2000 into an
 * ARGB_8888 Bitmap, or gives null when the data can't be decoded.
 */
public class JP2Decoder {

    private final InputStream in;

    public JP2Decoder(InputStream in) {
        this.in = in;
    }

    public Bitmap decode() {
        ImageReader reader = null;
        try {
            reader = new J2KImageReaderSpi().createReaderInstance(null);
            reader.setInput(new MemoryCacheImageInputStream(in));
            BufferedImage image = reader.read(0);
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (reader != null) {
                reader.dispose();
            }
        }
    }
}
