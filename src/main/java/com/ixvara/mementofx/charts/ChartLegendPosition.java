/*
 * Lists the legend position choices. Ordinal minus one gives the stored LEGEND_POSITION_* value,
 * so NONE maps to -1 and AUTO to 0, and the constant order must not change.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

public enum ChartLegendPosition implements ITitledObject {
	NONE("none"),
	AUTO("charts.legend.auto"),
	LEFT("charts.legend.left"),
	TOP("charts.legend.top"),
	RIGHT("charts.legend.right"),
	BOTTOM("charts.legend.bottom");

	private String title;

	ChartLegendPosition(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return CommonStrings.getString(title);
	}

}
