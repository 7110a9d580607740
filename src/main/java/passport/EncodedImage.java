/*
 * Pairs a bitmap with a Base64 text form; each field is set on its own, so either may be null.
 */
package passport;

import android.graphics.Bitmap;

public class EncodedImage {

    private Bitmap image;
    private String base64;


    public String getBase64() {
        return base64;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

}
