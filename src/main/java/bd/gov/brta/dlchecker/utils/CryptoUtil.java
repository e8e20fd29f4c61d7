/*
 * Encrypts a string with AES and returns Base64 text. The static block loads the native library
 * before any method runs. Each call fetches the key algorithm, password, salt and cipher
 * transformation from native methods, derives a key, and encrypts with a fixed IV.
 */
package bd.gov.brta.dlchecker.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class CryptoUtil {

    static {
        System.loadLibrary("native-lib");
    }

    private static native String tokenFromJNI();

    private static native String saltFromJNI();

    private static native String algorithmFromJNI();

    private static native String transformationFromJNI();

    private static final byte[] IV = new byte[]{
            0, 2, 0, 4,
            0, 4, 0, 1,
            0, 1, 0, 3,
            0, 9, 0, 1
    };

    public static String encrypt(String toEncrypt) {
        String result = null;
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithmFromJNI());
            // The key is derived with 1024 iterations at 256 bits; the salt bytes use the platform
            // default charset.
            PBEKeySpec spec = new PBEKeySpec(tokenFromJNI().toCharArray(), saltFromJNI().getBytes(), 1024, 256);
            SecretKey thisKey = keyFactory.generateSecret(spec);
            // Only the raw derived bytes are kept, rewrapped as an AES key for the cipher.
            SecretKeySpec skeySpec = new SecretKeySpec(thisKey.getEncoded(), "AES");
            Cipher aesCipher = Cipher.getInstance(transformationFromJNI());
            aesCipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV));
            byte[] encrypted = aesCipher.doFinal(toEncrypt.getBytes("UTF-8"));
            result = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including null input, is logged and leaves the result null, which
            // callers treat as an encryption error.
            Timber.e(e);
        }
        return result;
    }
}
