/*
 * Supplies autofill suggestions by sending the user's text to a DesktopAutoFillSourceBase, passing
 * the stored format and execution context. Empty text gives an empty list without any request. On
 * success the optional listener is told about the products before they are returned. Any exception
 * is logged as a warning and turned into an empty list, so the caller never sees a failure.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;

public class AutofillSuggestionProvider implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<SourceProduct>> {
  private static final Logger log = Logger.getLogger(AutofillSuggestionProvider.class.getName());

  private final DesktopAutoFillSourceBase source;
  private DesktopAutoFillSourceBase.SourceExecutionContext executionContext;
  /**
   * Only one listener is held, and it is not called for empty input or failed requests.
   */
  private java.util.function.Consumer<Collection<SourceProduct>> callListener;
  private String format;

  public AutofillSuggestionProvider(DesktopAutoFillSourceBase source,
                                    DesktopAutoFillSourceBase.SourceExecutionContext executionContext,
                                    String format) {
    this.source = source;
    this.executionContext = executionContext;
    this.format = format;
  }

  @Override
  public Collection<SourceProduct> call(AutoCompletionBinding.ISuggestionRequest param) {
    try {
      String userText = param.getUserText();
      if (StringUtils.isEmpty(userText)) {
        return Collections.emptyList();
      }

      List<SourceProduct> products = source.executeRequest(userText, format, executionContext);
      if (callListener != null) {
        // The listener runs on the same thread as call, before the products reach the binding.
        callListener.accept(products);
      }
      return products;
    } catch (Exception e) {
      log.log(Level.WARNING, "Can't execute autofill request", e);
    }
    return Collections.emptyList();
  }

  /**
   * Replaces any earlier listener and returns this, so it can be chained after the constructor.
   */
  public AutofillSuggestionProvider setCallListener(java.util.function.Consumer<Collection<SourceProduct>> callListener) {
    this.callListener = callListener;
    return this;
  }
}
