/*
 * Runs the source's extra request for one product on a background Task, started from a JavaFX
 * Service. A new Task is made each time the service starts. It returns no value, so any result
 * comes only from what executeExtraRequest changes.
 */
package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.SourceProduct;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class AutofillExtraRequestService extends Service<Void> {
  private DesktopAutoFillSourceBase source;
  private SourceProduct product;
  private DesktopAutoFillSourceBase.SourceExecutionContext executionContext;

  public AutofillExtraRequestService(DesktopAutoFillSourceBase source,
                                     SourceProduct product,
                                     DesktopAutoFillSourceBase.SourceExecutionContext executionContext) {
    this.source = source;
    this.product = product;
    this.executionContext = executionContext;
  }

  @Override
  protected Task<Void> createTask() {
    return new Task<Void>() {
      @Override
      protected Void call() throws Exception {
        source.executeExtraRequest(product, executionContext);
        return null;
      }
    };
  }
}
