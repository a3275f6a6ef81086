/*
 * Sets up the MobyGames autofill source. It declares its fields, builds a query URL from the
 * URL-encoded user text, and parses responses with the shared MobyGames parser. After parsing,
 * each product's "CoverThumb" value is passed through replaceHttpToHttps. It also waits longer
 * than the default before each request.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.autofill.mobygames.models.MobyGames;
import com.ixvara.mementofx.fields.IntFieldController;
import com.ixvara.mementofx.fields.IntListFieldController;
import com.ixvara.mementofx.fields.RealFieldController;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.utils.URIUtils;

import java.util.List;

public class MobyGamesSource extends DesktopAutoFillSourceBase {
  public final static String CODE = "mobygames";

  public MobyGamesSource() {
    addTextFields("Name", "Description");
    addImageFields("Cover", "Screenshots");
    addLinkFields("Official URL", "MobyGames URL");
    addMultiChooseFields("Genres", "Setting", "Gameplay", "Platforms");
    // Released can go to script, int, real or int list fields.
    addField("Released", ScriptFieldControllerBase.class, IntFieldController.class, RealFieldController.class, IntListFieldController.class);
  }

  @Override
  public String getCode() {
    return CODE;
  }

  @Override
  public String getObjectTitleId() {
    return "autofill.source.igdb";
  }

  @Override
  public String getTitle() {
    return "mobygames.com";
  }

  @Override
  public String getIconId() {
    return null;
  }

  @Override
  protected List<SourceProduct> parseResult(String response) {
    List<SourceProduct> result = MobyGames.parseResult(response);
    customizeImageURLs(result);
    return result;
  }

  private void customizeImageURLs(List<SourceProduct> products) {
    for (SourceProduct p : products) {
      // Only the "CoverThumb" entry is rewritten; other image values are left as the parser gave
      // them.
      p.getValues().put("CoverThumb", URIUtils.replaceHttpToHttps(p.getValues().get("CoverThumb")));
    }
  }

  @Override
  protected String getQueryURL(String query, String format, SourceExecutionContext executionContext) {
    // The query is URL-encoded before it goes into the MobyGames URL, so spaces and symbols in the
    // user text stay in the query.
    return MobyGames.getQueryURL(URIUtils.encodeURLSafe(query));
  }

  @Override
  public long getRequestDelay() {
    // A delay of 1050 instead of the base 350 means typing must pause about three times as long
    // before a lookup is sent.
    return 1050;
  }
}
