/*
 * Provides shared MusicBrainz web service access. Subclasses supply the entity type, the include
 * list and the parsers. This class builds search URLs by text or by barcode, fetches one entity by
 * id with its includes as the extra request, and decodes responses as UTF-8.
 */
package com.ixvara.mementofx.autofill.musicbrainz;

import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;
import java.util.List;

public abstract class MusicBrainzSourceBase extends DesktopAutoFillSourceBase {
    @Override
    public String getTitle() {
        return "musicbrainz.org";
    }

    @Override
    public String getIconId() {
        return null;
    }

    /**
     * Always true, so every picked product gets the per-id lookup in executeExtraRequest.
     */
    @Override
    public boolean isHaveExtraRequest(Object selectedProduct) {
        return true;
    }

    @Override
    protected String getQueryURL(String query, String fieldType, SourceExecutionContext executionContext) {
        // Any field type other than "text" is treated as a barcode search.
        return "text".equals(fieldType) ? getSearchByTextURL(query) : getSearchByBarcodeURL(query);
    }

    private String getSearchByTextURL(String text) {
        // Appends a star for a prefix match unless the text ends with a space: "beatl" becomes
        // "beatl*", while "beatles " is sent as typed. Results are capped at 50.
        if (!text.endsWith(" ")) {
            text += "*";
        }
        return "http://musicbrainz.org/ws/2/" + getType() + "?query=" + URIUtils.encodeURLSafe(text) + "&fmt=json&limit=50";
    }

    private String getSearchByBarcodeURL(String barCode) {
        return "http://musicbrainz.org/ws/2/" + getType() + "?query=barcode:" + URIUtils.encodeURLSafe(barCode) + "&fmt=json&limit=50";
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        String queryURL = "http://musicbrainz.org/ws/2/" + getType() + "/" + product.getId() + "?fmt=json&inc=" + getExtraIncludeRequest();
        HttpResponse response = HttpClientHelper.get(queryURL);
        // A non-success status leaves the product unchanged and raises no error.
        if (response.isSuccessStatusCode()) {
            parseExtraResult(parseResponse(response), product);
        }
    }

    @Override
    protected String parseResponse(HttpResponse response) throws IOException {
        return HttpClientHelper.parseHttpResponseUTF8(response);
    }

    protected abstract void parseExtraResult(String strResult, SourceProduct product);

    protected abstract List<SourceProduct> parseResult(String strResult);

    protected abstract String getType();
    protected abstract String getExtraIncludeRequest();
}
