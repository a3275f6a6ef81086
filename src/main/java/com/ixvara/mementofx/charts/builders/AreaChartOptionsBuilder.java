/*
 * Reuses the line chart builder's field lists, options and property sheet unchanged, reporting
 * only the AREA type and LINE as its one compatible type.
 */
package com.ixvara.mementofx.charts.builders;

import com.ixvara.mementofx.charts.ChartTypes;

import java.util.Collections;
import java.util.List;

public class AreaChartOptionsBuilder extends LinesChartOptionsBuilder {
    @Override
    public ChartTypes getChartType() {
        return ChartTypes.AREA;
    }

    @Override
    public List<ChartTypes> listCompatibleTypes() {
        return Collections.singletonList(ChartTypes.LINE);
    }
}
