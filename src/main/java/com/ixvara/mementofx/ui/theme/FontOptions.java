/*
 * Serializable font settings that convert between a JavaFX Font with an optional colour and a
 * style code, size, family names and an int colour. The same fields can be turned back into a
 * Font, an inline CSS string or a Label's style and text fill. The weight and posture are both
 * derived from the single style code.
 */
package com.ixvara.mementofx.ui.theme;

import com.ixvara.mementofx.utils.ColorUtils;

import java.io.Serializable;
import java.util.Locale;

import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import org.apache.commons.lang3.StringUtils;

public class FontOptions implements Serializable {

  /**
   * The style codes combine so that BOLD_ITALIC (3) equals BOLD (1) plus ITALIC (2). Any other
   * value renders as normal weight and regular posture.
   */
  public static final int NORMAL = 0;
  public static final int BOLD = 1;
  public static final int ITALIC = 2;
  public static final int BOLD_ITALIC = 3;

  public String family;
  public String familyDesktop;
  public int style;
  public int size;
  public int color;
  public boolean defaultColor;

  /** Returns copy of object. */
  public FontOptions copy() {
    FontOptions font = new FontOptions();
    font.family = family;
    font.style = style;
    font.size = size;
    font.color = color;
    font.defaultColor = defaultColor;
    font.familyDesktop = familyDesktop;
    return font;
  }

  private FontWeight getFontWeight() {
    return style == BOLD || style == BOLD_ITALIC ? FontWeight.BOLD : FontWeight.NORMAL;
  }

  private FontPosture getFontPosture() {
    return style == ITALIC || style == BOLD_ITALIC ? FontPosture.ITALIC : FontPosture.REGULAR;
  }

  public void setFontStyle(String styleName) {
    // Matching ignores case. Null or any unknown name such as "Regular" gives NORMAL, and "Bold
    // Italic" gives 3.
    if ("Bold".equalsIgnoreCase(styleName)) {
      style = FontOptions.BOLD;
    } else if ("Italic".equalsIgnoreCase(styleName)) {
      style = FontOptions.ITALIC;
    } else if ("Bold Italic".equalsIgnoreCase(styleName)) {
      style = FontOptions.BOLD_ITALIC;
    } else {
      style = FontOptions.NORMAL;
    }
  }

  public void apply(Label label) {
    // The CSS style replaces any inline style the label already had. The text fill is changed only
    // when getFxColor returns a colour.
    label.setStyle(toFontCssStyle());

    final Color fxColor = getFxColor();
    if (fxColor != null) {
      label.setTextFill(fxColor);
    }
  }

  public Font toFont() {
    // Uses familyDesktop only if it is non-empty and installed, otherwise the default font family.
    // The family field is never read here.
    String useFamily =
        StringUtils.isNotEmpty(familyDesktop) && Font.getFamilies().contains(familyDesktop)
            ? familyDesktop
            : Font.getDefault().getFamily();
    return Font.font(useFamily, getFontWeight(), getFontPosture(), size);
  }

  public String toFontCssStyle() {
    StringBuilder style = new StringBuilder();
    // For size 12, family Arial and style 3 this gives "-fx-font-size:
    // 12;-fx-font-family:'Arial';-fx-font-weight:bold;-fx-font-style:italic;". The size has no
    // unit, and Locale.ENGLISH keeps the lowercase names independent of the system locale.
    style.append("-fx-font-size: ").append(size).append(";");
    if (familyDesktop != null) style.append("-fx-font-family:'").append(familyDesktop).append("';");
    style
        .append("-fx-font-weight:")
        .append(getFontWeight().name().toLowerCase(Locale.ENGLISH))
        .append(";");
    style
        .append("-fx-font-style:")
        .append(getFontPosture().name().toLowerCase(Locale.ENGLISH))
        .append(";");
    return style.toString();
  }

  public Color getFxColor() {
    // Only -1 yields null. defaultColor is not consulted, so a stored 0 is still converted to a
    // colour.
    return color != -1 ? ColorUtils.colorFromInt(color) : null;
  }

  public static FontOptions fromFont(Font font, Color color) {
    // Returns null when the font is the default one and no colour is given, so callers must allow
    // for no options.
    if (font.equals(Font.getDefault()) && color == null) {
      return null;
    } else {
      final FontOptions options = new FontOptions();
      options.setFontStyle(font.getStyle());
      // The size is cut to a whole number, so 12.5 becomes 12.
      options.size = (int) font.getSize();
      options.family = "sans-serif";
      options.familyDesktop = font.getFamily();
      options.color = color != null ? ColorUtils.colorToInt(color) : 0;
      options.defaultColor = (color == null);
      return options;
    }
  }
}
