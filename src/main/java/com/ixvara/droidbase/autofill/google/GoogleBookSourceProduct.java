package com.ixvara.droidbase.autofill.google;

import com.ixvara.droidbase.autofill.SourceProduct;

/**
 * A volume from the Books API; the suggestion list shows its title, its authors as the hint and
 * its cover.
 */
public class GoogleBookSourceProduct extends SourceProduct {
    /**
     * Title, hint and image are read from the values, so setTitle, setHint and setImageURL have no
     * effect here.
     */
    @Override
    public String getTitle() {
        return getValues().get("Title");
    }

    @Override
    public String getHint() {
        return getValues().get("Author(s)");
    }

    @Override
    public String getImageURL() {
        return getValues().get("Cover");
    }
}
