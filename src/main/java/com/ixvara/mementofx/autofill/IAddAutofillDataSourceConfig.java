/*
 * Optional UI for configuring a new autofill data source; by default neither a config node nor
 * options JSON is given.
 */
package com.ixvara.mementofx.autofill;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;

public interface IAddAutofillDataSourceConfig {
  default Node createConfigNode(final SimpleBooleanProperty configDisableProperty) {
    return null;
  }

  default String getOptionsJson(Node configNode) {
    return null;
  }
}
