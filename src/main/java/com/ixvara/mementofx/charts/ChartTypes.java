/*
 * Lists the available chart types, pairing each title resource key with the options builder that
 * handles it. Each constant creates its builder once when the enum loads, so every caller of
 * getOptionsBuilder for a type shares that single instance and any state it holds. The compatible
 * types come from that builder, which reports none unless it overrides listCompatibleTypes.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.charts.builders.AreaChartOptionsBuilder;
import com.ixvara.mementofx.charts.builders.BarChartOptionsBuilder;
import com.ixvara.mementofx.charts.builders.ColumnChartOptionsBuilder;
import com.ixvara.mementofx.charts.builders.LinesChartOptionsBuilder;
import com.ixvara.mementofx.charts.builders.PieChartOptionsBuilder;
import com.ixvara.mementofx.charts.builders.ScatterChartOptionsBuilder;
import com.ixvara.mementofx.charts.builders.SteppedAreaChartOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import java.util.List;

public enum ChartTypes implements ITitledObject {
	PIE("chart_type_pie", new PieChartOptionsBuilder()),
	LINE("chart_type_line", new LinesChartOptionsBuilder()),
	AREA("chart_type_area", new AreaChartOptionsBuilder()),
	BAR("chart_type_bar", new BarChartOptionsBuilder()),
	COLUMN("chart_type_column", new ColumnChartOptionsBuilder()),
	SCATTER("chart_type_scatter", new ScatterChartOptionsBuilder()),
	STEPPED_AREA("chart_type_stepped_area", new SteppedAreaChartOptionsBuilder());


	private final String _titleId;
	private final ChartOptionsBuilderBase<?> _optionsBuilder;

	ChartTypes(String titleId, ChartOptionsBuilderBase<?> optionsBuilder) {
		_titleId = titleId;
		_optionsBuilder = optionsBuilder;
	}

	public ChartOptionsBuilderBase<?> getOptionsBuilder() {
		return _optionsBuilder;
	}

	public List<ChartTypes> listCompatibleTypes() {
		return _optionsBuilder.listCompatibleTypes();
	}

	@Override
	public String getTitle() {
		return CommonStrings.getString(_titleId);
	}
}
