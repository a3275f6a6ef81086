/*
 * Turns a color stored as a web color string in a report column into an image of a filled
 * rectangle, so the color can be drawn as a swatch.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.utils.ColorUtils;

import java.awt.Image;

import javafx.scene.paint.Color;

import net.sf.dynamicreports.report.base.expression.AbstractSimpleExpression;
import net.sf.dynamicreports.report.definition.ReportParameters;

import org.apache.commons.lang3.StringUtils;

public class ColorColumnExpression extends AbstractSimpleExpression<Image> {
    private String columnName;
    private int width;
    private int height;

    public ColorColumnExpression(final String columnName, final int width, final int height) {
        this.columnName = columnName;
        this.width = width;
        this.height = height;
    }

    @Override
    public Image evaluate(ReportParameters reportParameters) {
        // Reads the column by name for the current row. Null or empty gives a transparent
        // rectangle, and a string Color.web cannot parse throws IllegalArgumentException.
        String colorWeb = reportParameters.getValue(columnName);
        Color color = StringUtils.isNotEmpty(colorWeb) ? Color.web(colorWeb) : Color.TRANSPARENT;
        return ColorUtils.createColorRect(color, width, height);
    }
}
