/*
 * Gives autofill behaviour to edit windows that expose an entry layout builder. A source is picked
 * from the event's rules. If that source needs an extra request for the event's context, the
 * request runs as a background service and the form is filled only when it succeeds. Otherwise the
 * form is filled at once.
 */
package com.ixvara.mementofx.stages;

import com.ixvara.mementofx.autofill.AutofillExtraRequestService;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

public interface IEditEntryLayoutBuilderStage {
  Logger log = Logger.getLogger(IEditEntryLayoutBuilderStage.class.getName());

  EntryLayoutBuilder getEntryLayoutBuilder();

  default void autofill(AutoFillEvent event, Entry entry) {
    DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(event.getRules());
    if (source.isHaveExtraRequest(event.getExecutionContext())) {
      AutofillExtraRequestService extraRequest = new AutofillExtraRequestService(source, event.getProduct(), event.getExecutionContext());
      extraRequest.setOnSucceeded(result -> getEntryLayoutBuilder().autoFill(event, entry));
      // On failure the form is left untouched and only a warning with the service's exception is
      // logged.
      extraRequest.setOnFailed(e -> log.log(Level.WARNING, "Can't execure extra autofill query", extraRequest.getException()));
      extraRequest.start();
    } else {
      getEntryLayoutBuilder().autoFill(event, entry);
    }
  }
}
