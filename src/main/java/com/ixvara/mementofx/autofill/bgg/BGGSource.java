/*
 * Searches boardgamegeek's XML API and fills a board-game record in two steps. First, getQueryURL
 * builds the name-search URL, and parseResult passes the response text to BGGGames to produce
 * candidate products. Then executeExtraRequest fetches one product's details by its id and merges
 * them into that same product. The constructor registers the target fields by the kind of value
 * each accepts.
 */
package com.ixvara.mementofx.autofill.bgg;

import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.bgg.models.BGGGames;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;
import java.util.List;

public class BGGSource extends DesktopAutoFillSourceBase {
    public static final String CODE = "bgg";

    public BGGSource() {
        addTextFields("Name");
        addIntFields("Year Published", "Min players", "Max players", "Playing Time, Minutes", "Age");
        addImageFields("Image");
        addTextFields("Description");
        addMultiChooseFields("Designer", "Artists", "Publishers", "Categories", "Honors", "Mechanic");
        addLinkFields("Web");
    }

    @Override
    protected List<SourceProduct> parseResult(String result) {
        return BGGGames.parseResult(result);
    }

    @Override
    protected String getQueryURL(String text, String format, SourceExecutionContext context) {
        // The query text is URL-encoded so spaces or '&' in a game name stay inside the search
        // parameter; format and context are ignored, so a barcode is sent as an ordinary name
        // search.
        return "http://www.boardgamegeek.com/xmlapi/search?search=" + URIUtils.encodeURLSafe(text);
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.bgg";
    }

    @Override
    public String getTitle() {
        return "boardgamegeek.com";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext context) throws IOException {
        // The id is whatever parsing the search result stored on the product, and it is appended
        // without encoding.
        String detailsURL = "http://www.boardgamegeek.com/xmlapi/boardgame/"+product.getId();
        HttpResponse response = HttpClientHelper.get(detailsURL);

        // On any status other than 200 the details are skipped, and the product keeps only the
        // values from the search result.
        if (response.getStatusCode() == 200) {
            String data = response.parseAsString();
            BGGGames.parseExtra(product, data);
        }
    }

    @Override
    public boolean isHaveExtraRequest(Object context) {
        // Returns true regardless of context, so this source always reports a details request.
        return true;
    }

    @Override
    public String getCode() {
        return CODE;
    }
}
