/*
 * Base class for the desktop autofill sources. It adds titles, icons and field-controller setup,
 * and gives a default HTTP lookup: build a URL, GET it, then turn the body into SourceProducts. A
 * static map registers one instance of each known source by its code, and getSource and
 * listSources look sources up there. Subclasses provide the URL and parsing, and can change the
 * headers, the body reading, the extra-request hook, the request delay and the execution context.
 */
package com.ixvara.mementofx.autofill;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponse;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.autofill.bgg.BGGSource;
import com.ixvara.mementofx.autofill.google.GoogleBookSource;
import com.ixvara.mementofx.autofill.igdb.IGDBSource;
import com.ixvara.mementofx.autofill.library.LibrarySource;
import com.ixvara.mementofx.autofill.musicbrainz.MBAlbumsSource;
import com.ixvara.mementofx.autofill.musicbrainz.MBArtistsSource;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.autofill.themoviedb.DBMoviesSource;
import com.ixvara.mementofx.autofill.themoviedb.DBSerialsSource;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.CheckboxesFieldController;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.MultiChoiceFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.fields.TagsFieldController;
import com.ixvara.mementofx.fields.URLFieldController;
import com.ixvara.mementofx.utils.HttpClientHelper;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

//Desktop source additions
public abstract class DesktopAutoFillSourceBase extends AutoFillSourceBase implements ITitledObject {
  private static final Logger log = Logger.getLogger(DesktopAutoFillSourceBase.class.getName());

  public abstract String getObjectTitleId();

  @Override
  public abstract String getTitle();

  public abstract String getIconId();

  /**
   * Null here means the source names no image id for products without an image.
   */
  public String getEmptyProductIconImageId() {
    return null;
  }

  /**
   * For example, with delimiter " - " this gives the localized object title, then " - ", then
   * getTitle(). With no title id it gives getTitle() alone.
   */
  public String getFullTitle(String delimiter) {
    if (StringUtils.isNotEmpty(getObjectTitleId())) {
      return CommonStrings.getString(getObjectTitleId()) + delimiter + getTitle();
    }
    return getTitle();
  }

  /**
   * The rules are not read here; subclasses can override this to give a title that depends on the
   * rules.
   */
  public String getTitle(AutofillRules rules) {
    return getTitle();
  }

  final protected void addTextFields(String... names) {
    for (String name : names) {
      addField(name, StringFieldController.class);
    }
  }

  /**
   * Each name is passed to addField with int, int list and string controllers, so the field can go
   * to any of those field kinds.
   */
  protected final void addIntFields(String... names) {
    for (String name : names) {
      addField(name, IntFieldController.class, IntListFieldController.class, StringFieldController.class);
    }
  }

  protected final void addImageFields(String... names) {
    for (String name : names) {
      addField(name, ImageFieldController.class);
    }
  }

  protected final void addLinkFields(String... names) {
    for (String name : names) {
      addField(name, URLFieldController.class);
    }
  }

  /**
   * A multi-choice name can go to string, multi-choice, checkbox or tag fields.
   */
  protected final void addMultiChooseFields(String... names) {
    for (String name : names) {
      addField(name, StringFieldController.class, MultiChoiceFieldController.class,
                     CheckboxesFieldController.class, TagsFieldController.class);
    }
  }

  /**
   * Hook for sources that need an additional request to fill product details.
   * Does nothing by default.
   * @param product
   */
  public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
  }

  /**
   * Gives empty headers by default; subclasses can override it to add headers to every lookup.
   */
  protected HttpHeaders createHeaders() {
    return new HttpHeaders();
  }

  /**
   * Empty queries return at once with no HTTP call. Otherwise the subclass builds the URL,
   * HttpClientHelper performs a GET with createHeaders, and a success status leads to
   * parseResponse and then parseResult. IO and search exceptions are not caught here; they pass to
   * the caller.
   */
  public List<SourceProduct> executeRequest(String query, String format, SourceExecutionContext executionContext) throws
                                       AutoFillSourceBase.ProductSearchException, IOException {
    if (StringUtils.isEmpty(query)) {
      return Collections.emptyList();
    }
    String url = getQueryURL(query, format, executionContext);
    log.log(Level.INFO, "Exec auto fill request: " + url);

    HttpResponse response = HttpClientHelper.get(url, createHeaders());
    if (response.isSuccessStatusCode()) {
      List<SourceProduct> result = parseResult(parseResponse(response));
      log.log(Level.INFO, "Receive auto fill "+result.size()+" results");
      return result;
    }
    // A status that is not a success is only logged, and it gives an empty list rather than an
    // exception.
    log.log(Level.INFO, "Fail execute auto fill " + response.getStatusCode() + " " + response.getStatusMessage());
    return Collections.emptyList();
  }

  /**
   * Reads the whole body as a string; subclasses can override it to read the body another way.
   */
  protected String parseResponse(HttpResponse response) throws IOException {
    return response.parseAsString();
  }

  protected abstract List<SourceProduct> parseResult(String response);
  protected abstract String getQueryURL(String query, String format, SourceExecutionContext executionContext);

  public static DesktopAutoFillSourceBase getSource(AutofillRules rules) {
    // Null rules or a code with no registered source both give null.
    return rules != null ? sourcesMap.get(rules.getSourceCode()) : null;
  }

  /**
   * The map must be declared above the static block, since static initializers run in textual
   * order and register needs the map to exist. A LinkedHashMap keeps the order of registration.
   */
  private static final Map<String, DesktopAutoFillSourceBase> sourcesMap = new LinkedHashMap<>();
  static {
    // This order is the order that listSources returns, after filtering.
    register(new DBMoviesSource(),
      new DBSerialsSource(),
      new MBAlbumsSource(),
      new MBArtistsSource(),
      new GoogleBookSource(),
      new MobyGamesSource(),
      new IGDBSource(),
      new BGGSource(),
      new JavaScriptSource(),
      new LibrarySource());
  }

  public static Collection<DesktopAutoFillSourceBase> listSources() {
    // Only sources whose isSupport is true are kept, in a new list.
    return sourcesMap.values().stream().filter(DesktopAutoFillSourceBase::isSupport).collect(Collectors.toList());
  }

  private static void register(DesktopAutoFillSourceBase... sources) {
    for (DesktopAutoFillSourceBase source : sources) {
      // If two sources have the same code, the later one replaces the earlier in the map but keeps
      // the first one's position.
      sourcesMap.put(source.getCode(), source);
    }
  }

  public long getRequestDelay() {
    // Default wait before a lookup is sent; the completion binding passes it to setDelay.
    return 350;
  }

  public SourceExecutionContext createExecutionContext(AutofillRules rules, LocalLibrary library) {
    SourceExecutionContext executionContext = new SourceExecutionContext();
    // lang stays null unless the source supports a language option; then it comes from
    // rules.getLang with this source's language list.
    if (isSupportLangOption()) {
      executionContext.lang = rules.getLang(listLanguages());
    }
    return executionContext;
  }

  public static class SourceExecutionContext {
    public String lang;
  }

  /**
   * Delegates to the shared field list; desktop sources can override it to change the fields.
   */
  public List<AutoFillSourceField> listDesktopSourceFields(AutofillRules rules) {
    return listSourceFields(rules);
  }

  public StringConverter<AutoFillSourceField> getSourceFieldTitleConverter() {
    return new TitledObjectStringConverter<AutoFillSourceField>();
  }

  /**
   * Null means the source offers no extra configuration when it is added.
   */
  public IAddAutofillDataSourceConfig getDataSourceConfigBuilder() {
    return null;
  }
}
