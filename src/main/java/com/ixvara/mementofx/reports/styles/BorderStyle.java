/*
 * Ties each border style to a DynamicReports pen builder. The builder is created once when the
 * enum loads, and getPenBuilder returns that same instance on every call.
 */
package com.ixvara.mementofx.reports.styles;

import net.sf.dynamicreports.report.builder.style.PenBuilder;
import net.sf.dynamicreports.report.builder.style.Styles;

public enum BorderStyle {

    NONE(Styles.pen()),
    SOLID(Styles.pen1Point()),
    DOTTED(Styles.penDotted()),
    DASHED(Styles.penDashed()),
    SOLID_THIN(Styles.penThin()),
    DOUBLE(Styles.penDouble());

    private PenBuilder penBuilder;

    BorderStyle(PenBuilder penBuilder) {
        this.penBuilder = penBuilder;
    }

    public PenBuilder getPenBuilder() {
        return penBuilder;
    }
}
