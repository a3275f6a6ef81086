/*
 * Gives a report cell one image from a column that holds a list of image URLs, picked by position
 * and loaded through the image cache.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.utils.ImageUtils;

import java.awt.Image;
import java.util.List;

import net.sf.dynamicreports.report.base.expression.AbstractSimpleExpression;
import net.sf.dynamicreports.report.definition.ReportParameters;

public class ImageColumnExpression extends AbstractSimpleExpression<Image> {
    private String columnName;
    private int index;

    public ImageColumnExpression(final String columnName, final int index) {
        this.columnName = columnName;
        this.index = index;
    }

    @Override
    public Image evaluate(ReportParameters reportParameters) {
        List<String> values = reportParameters.getValue(columnName);
        // An index past the end of the list gives null, so the cell stays empty. The column must
        // hold a list; a null value throws NullPointerException.
        if (index < values.size()) {
            String url = values.get(index);
            return ImageUtils.loadCached(url);
        }
        return null;
    }
}
