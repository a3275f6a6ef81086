/*
 * Visual themes, each adding its stylesheets to a scene in the listed order, shared rules first
 * and theme-specific rules last so the theme can override them.
 */
package com.ixvara.mementofx.ui.theme;

import javafx.scene.Scene;

public enum MementoTheme {

  CLASSIC("/css/common.css", "/css/classic.css"),
  BOOTSTRAP("/css/common.css", "/css/bootstrap3.css");

  private final String[] styles;

  MementoTheme(String... styles) {
    this.styles = styles;
  }

  public void initScene(Scene scene) {
    for (String css : styles) {
      scene.getStylesheets().add(MementoTheme.class.getResource(css).toExternalForm());
    }
  }

}
