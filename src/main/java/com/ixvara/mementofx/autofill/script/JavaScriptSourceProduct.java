/*
 * Wraps one script object as an autofill suggestion by copying every property into the product's
 * string values. The title, image and hint are then read back from the keys title or name, thumb
 * and desc.
 */
package com.ixvara.mementofx.autofill.script;

import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;

public class JavaScriptSourceProduct extends SourceProduct {
  @Override
  public String getTitle() {
    if (getValues().containsKey("title"))
      return getValues().get("title");
    else
      return getValues().get("name");
  }

  @Override
  public String getImageURL() {
    return getValues().get("thumb");
  }

  @Override
  public String getHint() {
    return getValues().get("desc");
  }

  /**
   * Returns null for anything that is not a plain script object, which parse in JavaScriptSource
   * uses to drop such entries.
   */
  public static JavaScriptSourceProduct create(Object object) {
    if (object instanceof NativeObject) {
      JavaScriptSourceProduct product = new JavaScriptSourceProduct();
      product.parse(object);
      return product;
    }
    return null;
  }

  public void parse(Object object) {
    if (object instanceof NativeObject) {
      NativeObject map = (NativeObject) object;
      for (Map.Entry<Object, Object> e : map.entrySet()) {
        // Context.toString applies script string conversion, so a number 5 becomes "5" and a
        // nested object becomes its script string form.
        addValue(Context.toString(e.getKey()), Context.toString(e.getValue()));
      }
      if (map.containsKey("id")) {
        // The id is set only when the script supplied one; it is what the extra function later
        // receives.
        setId(Context.toString(map.get("id")));
      }
    }
  }
}
