package com.ixvara.mementofx.icons;

/**
 * A source of icons that can be searched by text, one page at a time.
 */
public abstract class AbstractSearchableImagesProvider {

    /**
     * Returns the page of images that starts at offset, counted over all matches, together with
     * the total number of matches.
     */
    public abstract ImagesResult search(String query, int offset) throws Exception;
}
