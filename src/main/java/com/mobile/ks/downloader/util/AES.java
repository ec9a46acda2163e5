/*
 * Wraps javax.crypto AES in CBC mode with PKCS5 padding: decryption takes its key and IV from the
 * caller, while encryption uses the class's own 16-byte key and IV.
 */
package com.mobile.ks.downloader.util;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    // 16-byte AES key and IV; supply the real values
    private static final byte[] key = new byte[16];
    private static final byte[] iv  = new byte[16];

    /**
     * The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws; these parameters
     * hide the static fields of the same names. The plaintext is decoded as UTF-8.
     */
    public static String AES_cbc_decrypt(byte[] src, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(src);
        return new String(data, Charset.forName("UTF8"));
    }
    /**
     * Output is the input rounded up to the next multiple of 16, so 20 bytes become 32, and 16
     * become 32 because padding always adds bytes.
     */
    public static byte[] AES_cbc_encrypt(byte[] src) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        return cipher.doFinal(src);
    }
}
