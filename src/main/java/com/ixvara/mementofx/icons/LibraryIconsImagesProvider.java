/*
 * Finds bundled icons whose file names contain the query, ignoring case and surrounding spaces. It
 * reads a files.index listing in each pack's resource folder and makes a resource URL for each
 * hit. All hits are gathered before paging, so total counts every match and the page is a slice of
 * up to PAGE_SIZE from offset.
 */
package com.ixvara.mementofx.icons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Searches the icon packs that ship with the program by file name; the image web service behind
 * the icon search can't be reached from here.
 */
public class LibraryIconsImagesProvider extends AbstractSearchableImagesProvider {
    private static final int PAGE_SIZE = 48;
    private final String[] packs;

    public LibraryIconsImagesProvider(String[] packs) {
        this.packs = packs;
    }

    @Override
    public ImagesResult search(String query, int offset) throws IOException {
        List<ImagesResult.ImageItem> found = new ArrayList<>();
        for (String pack : packs) {
            String folder = "/images/libs_icons/" + pack + "/";
            for (String file : IOUtils.readLines(getClass().getResourceAsStream(folder + "files.index"), StandardCharsets.UTF_8)) {
                // A blank query, once trimmed, matches every file, and a null query matches none.
                if (StringUtils.containsIgnoreCase(file, StringUtils.trim(query))) {
                    String url = getClass().getResource(folder + file).toExternalForm();
                    found.add(new ImagesResult.ImageItem(url, url));
                }
            }
        }
        // Clamping means an offset past the end gives an empty page. For example, 50 matches and
        // offset 48 give the last 2.
        int from = Math.min(offset, found.size());
        return new ImagesResult(found.subList(from, Math.min(from + PAGE_SIZE, found.size())), found.size());
    }
}
