/*
 * Lists the legend alignment choices. Each constant keeps a resource key that getTitle resolves,
 * and the ordinal order matches the LEGEND_ALIGN_* values stored in chart options.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

public enum ChartLegendAlignment implements ITitledObject  {
	START("charts.legend.start"),
	CENTER("charts.legend.center"),
	END("charts.legend.end");

	private String title;

	ChartLegendAlignment(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return CommonStrings.getString(title);
	}

}
