/*
 * Defines built-in chart fields that are not library fields. NONE serves as an explicit no-series
 * marker with a null calculation, and COUNT's calculation returns the number of entries. Both
 * report a number data type to the chart data table. getTitle returns the raw resource key, so
 * callers resolve it through CommonStrings, as wrap does.
 */
package com.ixvara.mementofx.charts;

import com.ixvara.mementofx.charts.google.ChartDataTable;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.resources.CommonStrings;

import java.util.List;

public enum CustomChartFields implements ChartDataTable.IGoogleChartDataTypeOwner {
	NONE("none", null),
	COUNT("charts.field.number_of_entries", new CountCustomChartFieldCalculation());

	private final String _titleId;
	private final ICustomChartFieldCalculation _calc;

	CustomChartFields(String titleId, ICustomChartFieldCalculation calc) {
		_titleId = titleId;
		_calc = calc;
	}

	public String getTitle() {
		return _titleId;
	}

	public ICustomChartFieldCalculation getCalc() {
		return _calc;
	}

	public ChartFieldWrapper wrap() {
		return new ChartFieldWrapper(CommonStrings.getString(_titleId), this);
	}

	public interface ICustomChartFieldCalculation {
		double calc(final List<Entry> items);
	}

	public static class CountCustomChartFieldCalculation implements ICustomChartFieldCalculation {
		@Override
		public double calc(List<Entry> items) {
			return items.size();
		}
	}

	@Override
	public ChartDataTable.ChartDataType getChartDataType() {
		return ChartDataTable.ChartDataType.number;
	}
}
