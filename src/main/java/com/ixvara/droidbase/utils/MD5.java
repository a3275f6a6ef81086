package com.ixvara.droidbase.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digests as lower-case hex strings.
 */
public class MD5 {
    private static final Logger log = Logger.getLogger(MD5.class.getName());

    /**
     * MD5 has no fields, so all callers share one stateless instance.
     */
    private static final MD5 instance = new MD5();

    public static MD5 getInstance() {
        return instance;
    }

    /**
     * Digest of the UTF-8 bytes of the string.
     */
    public String hashString(String s) {
        // A null string throws NullPointerException.
        return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Digest of the file content, or null when the file cannot be read.
     */
    public String md5sum(File file) {
        // The stream is closed on both success and failure. Callers must check for null, since
        // read errors are not thrown.
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        } catch (IOException e) {
            log.log(Level.WARNING, "md5sum " + file, e);
            return null;
        }
    }
}
