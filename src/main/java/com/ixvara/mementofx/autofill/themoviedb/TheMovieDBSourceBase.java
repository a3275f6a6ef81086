/*
 * Shared request logic for the movie database sources. Subclasses provide only the type segment
 * and the parsers. A search builds one URL from the query and the context's language. Each
 * selected product then gets two more GETs, one for details and one for images, and both write
 * into the same product.
 */
package com.ixvara.mementofx.autofill.themoviedb;

import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.themoviedb.model.MBImages;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.io.IOException;

public abstract class TheMovieDBSourceBase extends DesktopAutoFillSourceBase {
  public static final String API_KEY = "YOUR_TMDB_API_KEY";

  @Override
  public String getTitle() {
    return "themoviedb.org";
  }

  @Override
  public String getIconId() {
    return null;
  }

  @Override
  public String getEmptyProductIconImageId() {
    return null;
  }

  @Override
  protected String getQueryURL(String query, String format, SourceExecutionContext executionContext) {
    // Only the query is URL-encoded; the language comes from the execution context rather than a
    // parameter, so that context must not be null.
    return "http://api.themoviedb.org/3/search/" + getType() +
      "?query=" + URIUtils.encodeURLSafe(query) +
      "&api_key=" + API_KEY + "&language=" + executionContext.lang;
  }

  @Override
  public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
    // append_to_response pulls credits and videos into this one response. For type movie, id 603
    // and language de, the URL ends in
    // movie/603?&api_key=…&append_to_response=credits,videos&language=de. The id is inserted
    // without encoding.
    final String url = "http://api.themoviedb.org/3/" + getType() + "/" + product.getId() +
            "?&api_key=" + API_KEY + "&append_to_response=credits,videos&language=" + executionContext.lang;

    HttpResponse response = HttpClientHelper.get(url);
    // A failed detail request is skipped silently, and the image request below still runs.
    if (response.isSuccessStatusCode()) {
      parseExtraResult(response.parseAsString(), product);
    }

    // load images
    final String imagesUrl = "http://api.themoviedb.org/3/" + getType() + "/" + product.getId() +
            "/images?&api_key=" + API_KEY + "&include_image_language=" + executionContext.lang + ",null";

    response = HttpClientHelper.get(imagesUrl);
    // Unlike the detail check above, only an exact 200 counts here.
    if (response.getStatusCode() == 200) {
      MBImages.parseImages(response.parseAsString(), product);
    }
  }

  protected abstract void parseExtraResult(String resultJSON, SourceProduct product);

  @Override
  public boolean isHaveExtraRequest(Object executionContext) {
    // Every product from these sources triggers the detail and image requests.
    return true;
  }

  protected abstract String getType();

  @Override
  public boolean isSupportLangOption() {
    return true;
  }

  @Override
  public String[] listLanguages() {
    // A new array is built on each call, so callers may change it freely.
    return new String[] {"am", "bg","ca", "zh-HK", "zh-CN", "zh-TW", "hr", "cs", "da", "nl", "en-AU", "en-GB", "en-US", "et", "fi", "fr-CA", "fr-FR", "de", "el", "hi", "hu", "it", "ja", "ko", "lv", "lt", "ms", "no","pl", "pt-BR",  "pt-PT",  "ro",  "ru", "sr",  "sk",  "sl",  "es",  "sw", "sv", "th", "tr", "uk"};
  }

}
