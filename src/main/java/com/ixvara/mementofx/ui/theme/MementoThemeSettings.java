/*
 * Pairs a theme with an optional font family and applies both to a scene.
 */
package com.ixvara.mementofx.ui.theme;

import javafx.scene.Scene;

import org.apache.commons.lang3.StringUtils;

public class MementoThemeSettings {

  private MementoTheme theme;
  private String fontFamily;

  public MementoThemeSettings(MementoTheme theme, String fontFamily) {
    this.theme = theme;
    this.fontFamily = fontFamily;
  }

  public MementoTheme getTheme() {
    return theme;
  }

  public String getFontFamily() {
    return fontFamily;
  }

  public void initScene(Scene scene) {
    theme.initScene(scene);
    // The family is set as an inline style on the root, which replaces any inline style the root
    // already had and takes precedence over the theme stylesheets. It is skipped when the name is
    // null or empty.
    if (StringUtils.isNotEmpty(fontFamily)) {
      scene.getRoot().setStyle("-fx-font-family: \"" + fontFamily + "\";");
    }
  }
}
