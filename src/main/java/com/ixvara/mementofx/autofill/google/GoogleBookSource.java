/*
 * Looks up books through the Google Books API client instead of a query URL. executeRequest builds
 * a Books client on the shared HTTP transport and sends the search, restricted to context.lang. It
 * turns each returned volume into a GoogleBookSourceProduct whose value keys match the field names
 * the constructor registers. Because the request and parsing happen there, the inherited URL and
 * parse hooks are left throwing. Language selection is reported as supported, with the codes from
 * listLanguages.
 */
package com.ixvara.mementofx.autofill.google;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.books.Books;
import com.google.api.services.books.model.Volume;
import com.google.api.services.books.model.Volumes;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.google.GoogleBookSourceProduct;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.TagsFieldController;
import com.ixvara.mementofx.utils.HttpClientHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleBookSource extends DesktopAutoFillSourceBase {
    public static final String CODE = "google_books";

    /**
     * Categories and both ISBN fields accept several field controller types. The ISBN_13 and
     * ISBN_10 names must match the identifier types written in executeRequest, since that is how
     * identifiers reach these fields.
     */
    public GoogleBookSource() {
        addTextFields("Title", "Subtitle", "Author(s)");
        addTextFields("Description");
        addField("Categories", StringFieldController.class, MultiChoiceFieldController.class, CheckboxesFieldController.class, TagsFieldController.class);
        addImageFields("Cover");
        addIntFields("Page Count");
        addTextFields("Language", "Publisher");
        addIntFields("Published Date");

        addField("ISBN_13", BarcodeFieldController.class, StringFieldController.class);
        addField("ISBN_10", BarcodeFieldController.class, StringFieldController.class);
    }

    @Override
    public String getObjectTitleId() {
        return "autofill.source.books";
    }

    @Override
    public String getTitle() {
        return "Google Books";
    }

    @Override
    public String getIconId() {
        return null;
    }

    @Override
    public String getCode() {
        return CODE;
    }

    public boolean isHaveIconInSuggestions() {
        return true;
    }

    @Override
    public List<SourceProduct> executeRequest(String text, String format, SourceExecutionContext context) throws AutoFillSourceBase.ProductSearchException, IOException {
        // A new client is built on every call, and the null request initializer means no
        // credentials or extra headers are applied to its requests.
        Books books = new Books.Builder(HttpClientHelper.HTTP_TRANSPORT, new GsonFactory(), null).build();
        // non-text searches (barcodes) are looked up by ISBN
        if (!"text".equals(format)) {
            // For example, a scanned barcode 9780306406157 becomes the query isbn:9780306406157,
            // while format "text" sends the words unchanged.
            text = "isbn:" + text;
        }
        // Only one page of at most 40 volumes is fetched, so matches beyond the first 40 are
        // dropped.
        Volumes volumes = books.volumes().list(text).setMaxResults(40L).setLangRestrict(context.lang).execute();
        // Both checks are needed: a zero total returns early, and a response can also carry no
        // items list, which the loop below could not iterate.
        if (volumes.getTotalItems() == 0 || volumes.getItems() == null) {
            return Collections.emptyList();
        }

        List<SourceProduct> result = new ArrayList<>();
        for (Volume volume : volumes.getItems()) {
            Volume.VolumeInfo info = volume.getVolumeInfo();
            // Volumes with no volume info are skipped rather than added as empty products.
            if (info == null) {
                continue;
            }

            GoogleBookSourceProduct item = new GoogleBookSourceProduct();
            item.setId(volume.getId());
            item.addValue("Title", info.getTitle());
            item.addValue("Subtitle", info.getSubtitle());
            // Lists are flattened to one comma-separated string, e.g. authors [A, B] become "A,
            // B"; a missing list passes null.
            item.addValue("Author(s)", (info.getAuthors() != null) ? CommonUtils.join(", ", info.getAuthors()) : null);
            item.addValue("Description", info.getDescription());
            item.addValue("Categories", (info.getCategories() != null) ? CommonUtils.join(", ", info.getCategories()) : null);
            // The count is turned into its decimal string because every value here is passed as
            // text, e.g. 320 becomes "320".
            item.addValue("Page Count", (info.getPageCount() != null) ? String.valueOf(info.getPageCount()) : null);
            item.addValue("Language", info.getLanguage());
            // The cover link is built from the volume id rather than read from the response, so
            // every product gets a cover URL even when the volume has no image.
            item.addValue("Cover", "https://books.google.com/books/content?id=" + volume.getId() + "&printsec=frontcover&img=1&source=gbs_api");
            item.addValue("Publisher", info.getPublisher());
            item.addValue("Published Date", info.getPublishedDate());

            if (info.getIndustryIdentifiers() != null) {
                for (Volume.VolumeInfo.IndustryIdentifiers identifier : info.getIndustryIdentifiers()) {
                    // Each identifier's type is used as the key, so types ISBN_13 and ISBN_10 land
                    // in the same-named fields from the constructor, while any other type is
                    // stored under a key with no registered field.
                    item.addValue(identifier.getType(), identifier.getIdentifier());
                }
            }
            result.add(item);
        }
        return result;
    }

    @Override
    protected List<SourceProduct> parseResult(String result) {
        // executeRequest above does its own request and parsing without calling this method or
        // getQueryURL, so both fail if called.
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getQueryURL(String text, String format, SourceExecutionContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isSupportLangOption() {
        return true;
    }

    @Override
    public String[] listLanguages() {
        // Offered language codes, mixing bare codes such as "de" with region variants such as
        // "en-GB" and "pt-BR".
        return new String[]{"am", "bg", "ca", "zh-HK", "zh-CN", "zh-TW", "hr", "cs", "da", "nl", "en-AU", "en-GB", "en-US", "et", "fi", "fr-CA", "fr-FR",
                "de", "el", "hi", "hu", "it", "ja", "ko", "lv", "lt", "ms", "no", "pl", "pt-BR", "pt-PT", "ro", "ru", "sr", "sk", "sl", "es", "sw", "sv",
                "th", "tr", "uk"};
    }
}
