// Small stand-in for the Universal Image Loader library, written for this program: it holds only
// what the program calls, and loads into JavaFX ImageViews.

package com.nostra13.universalimageloader.cache.disc.impl;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps downloaded images as files in one folder, with no size limit. Each file is named by the
 * name generator from the image URI.
 */
public class UnlimitedDiskCache {
    private final File cacheDir;
    private final Md5FileNameGenerator fileNameGenerator;

    public UnlimitedDiskCache(File cacheDir, Md5FileNameGenerator fileNameGenerator) {
        this.cacheDir = cacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    public File getDirectory() {
        return cacheDir;
    }

    /**
     * The cache file for the URI; it may not exist yet.
     */
    public File get(String imageUri) {
        return new File(cacheDir, fileNameGenerator.generate(imageUri));
    }

    /**
     * Writes the stream to the URI's cache file and closes it. The data goes to a temporary file
     * first, so a failed download never leaves a partial cache file.
     */
    public void save(String imageUri, InputStream in) throws IOException {
        cacheDir.mkdirs();
        File tmp = File.createTempFile("img", ".tmp", cacheDir);
        try (InputStream source = in) {
            Files.copy(source, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), get(imageUri).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            tmp.delete();
        }
    }
}
