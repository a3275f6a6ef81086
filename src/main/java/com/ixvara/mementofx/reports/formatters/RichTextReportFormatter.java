/*
 * Shows text fields like its parent, but marks the value style as HTML markup.
 */
package com.ixvara.mementofx.reports.formatters;

import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.Markup;

public class RichTextReportFormatter extends TextReportFormatter {
    @Override
    public void customizeValueStyle(StyleBuilder valueStyle) {
        valueStyle.setMarkup(Markup.HTML);
    }
}
