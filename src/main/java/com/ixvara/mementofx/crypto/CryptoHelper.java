package com.ixvara.mementofx.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts a library's field texts with a key derived from the library password and a
 * salt. Each value is AES-CBC encrypted with its own random IV, stored in front of the cipher text,
 * and the whole is kept as Base64 text.
 */
public class CryptoHelper {
    private static final Logger log = Logger.getLogger(CryptoHelper.class.getName());

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * The key is derived once per setPassword, so these iterations cost time at unlock and not at
     * each value.
     */
    private static final int KEY_ITERATIONS = 10000;
    /**
     * 256 bits gives a 32-byte key, so AES-256 is used.
     */
    private static final int KEY_LENGTH = 256;
    private static final int IV_LENGTH = 16;

    private static final SecureRandom random = new SecureRandom();

    private byte[] salt;
    private SecretKeySpec key;

    /**
     * Sets the salt for the key. The mode is not kept: every call makes its own cipher, in the
     * mode it needs, since one helper serves both directions and is shared between threads.
     */
    public void init(int mode, byte[] salt) {
        this.salt = salt;
    }

    /**
     * Derives the key; init must have set the salt first.
     */
    public void setPassword(String password) {
        try {
            // With a null salt, the key can't be made and a RuntimeException is thrown.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KEY_ITERATIONS, KEY_LENGTH);
            byte[] keyBytes = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
            key = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Can't create library key", e);
        }
    }

    /**
     * The same string always gives the same salt, so a library's uuid gives its key back on every
     * start.
     */
    public static byte[] generateSaltFromString(String str) {
        try {
            // Only the first 16 of SHA-256's 32 bytes are kept as the salt.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null stays null, so an empty field stays empty.
     */
    public String encrypt(String data) throws CryptoHelperException {
        if (data == null) return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            // A Cipher holds state, so each call makes its own and threads never share one.
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

            // For example, "abc" pads to one 16-byte block, and with the 16-byte IV it makes 32
            // bytes, which is 44 Base64 characters.
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoHelperException("Can't encrypt: " + e.getMessage());
        }
    }

    private String decrypt(String data) throws CryptoHelperException {
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            // At least one cipher block must follow the 16 IV bytes.
            if (bytes.length <= IV_LENGTH) {
                throw new CryptoHelperException("Not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoHelperException("Can't decrypt: " + e.getMessage());
        }
    }

    /**
     * Never throws: a value that can't be decrypted, such as text stored before the library was
     * encrypted or text encrypted with another password, is returned as it is stored.
     */
    public String decryptSafe(String data) {
        // An empty value is returned without trying to decrypt it.
        if (data == null || data.isEmpty()) return data;
        try {
            return decrypt(data);
        } catch (CryptoHelperException e) {
            log.log(Level.FINE, "Can't decrypt value", e);
            return data;
        }
    }
}
