/*
 * Converts JavaFX font and color settings into DynamicReports text styles and AWT colors.
 */
package com.ixvara.mementofx.reports;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;

import org.jetbrains.annotations.NotNull;

public class ReportStyleHelper {

    public static StyleBuilder textStyle(Font font, Color color) {
        // The font size is truncated to an int, so 10.5 becomes 10. A style string such as "Bold
        // Italic" turns on both flags.
        StyleBuilder textStyle = DynamicReports.stl.style().setFontSize((int)font.getSize()).setFontName(font.getFamily());
        if(color != null) {
            textStyle.setForegroundColor(getAwtColor(color));
        }
        if(font.getStyle() != null){
            if(font.getStyle().contains("Bold")){
                textStyle.setBold(true);
            }
            if(font.getStyle().contains("Italic")){
                textStyle.setItalic(true);
            }
        }
        return textStyle;
    }

    @NotNull
    public static java.awt.Color getAwtColor(Color color) {
        // JavaFX channels are doubles from 0 to 1, which matches the float AWT constructor, and
        // opacity is used as alpha.
        return new java.awt.Color((float)color.getRed(), (float)color.getGreen(),  (float)color.getBlue(), (float)color.getOpacity());
    }

    public static void initDefaults() {
    }
}
