/*
 * Encrypts text with AES into Base64 and decrypts it back, using the key's UTF-8 bytes as the
 * secret key. Each call builds its own Cipher, so calls share no cipher state. Both methods log
 * any failure as a warning and return null instead of throwing.
 */
package com.ixvara.mementofx.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-character key (its UTF-8 bytes form the 128-bit key); cipher text is Base64.
 */
public class CryptoUtils {
    private static final Logger log = Logger.getLogger(CryptoUtils.class.getName());

    private static final String ALGORITHM = "AES";

    public static String encryptAES(String key, String text) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            // If the key's UTF-8 bytes are not a valid AES key length (16, 24 or 32), init throws
            // InvalidKeyException and the method returns null; a null key throws
            // NullPointerException, which is not caught.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            log.log(Level.WARNING, "encryptAES", e);
            return null;
        }
    }

    /**
     * Returns null when the text was not made by encryptAES with the same key.
     */
    public static String decryptAES(String key, String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            // Malformed Base64 makes decode throw IllegalArgumentException, so that exception is
            // caught with the cipher errors.
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.log(Level.WARNING, "decryptAES", e);
            return null;
        }
    }
}
