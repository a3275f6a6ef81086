/*
 * Defines a video-game source for igdb.com that works in two requests. A name search returns JSON
 * that IGDBGames turns into candidate products. A per-product details request then fetches the
 * rest, and IGDBGame.parse merges it into that product. The merge uses an
 * IGDBCatalogDataSourceImpl that supplies catalog JSON read from classpath resources. Both
 * requests carry the headers built in createHeaders, and isSupport reports the source as
 * unsupported.
 */
package com.ixvara.mementofx.autofill.igdb;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.igdb.IGDBCatalogDataSource;
import com.ixvara.droidbase.autofill.igdb.models.IGDBGame;
import com.ixvara.droidbase.autofill.igdb.models.IGDBGames;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.DateFieldController;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.RadioFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.TagsFieldController;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class IGDBSource extends DesktopAutoFillSourceBase {
    public static final String CODE = "igdb_games";

    /**
     * Rating accepts int, real and int-list fields. Genres, Themes, GameModes and Platforms accept
     * multi-choice, checkbox and tag fields, while Category accepts single-choice and radio
     * fields; all of these also accept plain strings.
     */
    public IGDBSource() {
        addTextFields("Name", "Summary", "Storyline");
        addImageFields("Cover", "Screenshots");
        addField("FirstReleaseDate", DateFieldController.class);
        addField("Rating", IntFieldController.class, RealFieldController.class, IntListFieldController.class);
        addField("Genres", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
        addField("Themes", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
        addField("Category", StringFieldController.class, SingleChoiceFieldController.class, RadioFieldController.class, TagsFieldController.class);
        addField("GameModes", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
        addLinkFields("Website", "Youtube");
        addField("Platforms", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.igdb";
    }

    @Override
    public String getTitle() {
        return "igdb.com";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public boolean isSupport() {
        // Returns false, reporting the source as unsupported whatever fields and requests it
        // defines below.
        return false;
    }

    @Override
    protected List<SourceProduct> parseResult(String result) {
        return IGDBGames.parseResult(result);
    }

    @Override
    protected HttpHeaders createHeaders() {
        // Starts from the base headers so their defaults are kept, then adds the X-Mashape-Key
        // header. executeExtraRequest also calls this method, so the details request carries the
        // same headers as the search.
        HttpHeaders httpHeaders = super.createHeaders();
        httpHeaders.put("X-Mashape-Key", "YOUR_MASHAPE_KEY");
        return httpHeaders;
    }

    @Override
    protected String getQueryURL(String text, String format, SourceExecutionContext context) {
        // The search asks only for name and cover, returning at most 50 results from offset 0, so
        // products stay thin until the details request fills them; the text is URL-encoded.
        return "https://igdbcom-internet-game-database-v1.p.mashape.com/games/?fields=name,cover&limit=50&offset=0&search=" + URIUtils.encodeURLSafe(text);
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext context) throws IOException {
        // Here fields=* requests every field for the single game whose id was stored from the
        // search result.
        String detailsURL = "https://igdbcom-internet-game-database-v1.p.mashape.com/games/"+product.getId()+"?fields=*";
        HttpResponse response = HttpClientHelper.get(detailsURL, createHeaders());

        // Any 2xx status counts as success; any other status leaves the product with only its
        // search values.
        if (response.isSuccessStatusCode()) {
            String data = response.parseAsString();
            // A new catalog data source is created for each call; it keeps no state between calls.
            IGDBGame.parse(data, product, new IGDBCatalogDataSourceImpl());
        }
    }

    @Override
    public boolean isHaveExtraRequest(Object context) {
        return true;
    }

    @Override
    public String getCode() {
        return CODE;
    }

    private static class IGDBCatalogDataSourceImpl extends IGDBCatalogDataSource {
        @Override
        public String getCatalogJson(String key) {
            // The key is used as a file name under /autofill/igdb/ on the classpath, and
            // try-with-resources closes the stream after reading. A read failure returns null
            // instead of propagating the exception.
            try (InputStream stream = getClass().getResourceAsStream("/autofill/igdb/" + key)) {
                return IOUtils.toString(stream);
            } catch (IOException e) {
                return null;
            }
        }
    }
}
