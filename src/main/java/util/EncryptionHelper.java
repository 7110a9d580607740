package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the exported result for the caller. The key is derived with PBKDF2 (HMAC-SHA256) from
 * the caller's public and private key texts and the salt; the cipher is the given transformation
 * (for example AES/CBC/PKCS5Padding) with the given IV. The answer is Base64.
 */
public class EncryptionHelper {

    public static String encrypt(String data, String publicKey, String privateKey, String iv, String salt,
                                 String algorithm) throws Exception {
        PBEKeySpec spec = new PBEKeySpec((publicKey + privateKey).toCharArray(),
                salt.getBytes(StandardCharsets.UTF_8), 65536, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        String keyAlgorithm = algorithm.split("/")[0];
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyAlgorithm),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
