/*
 * Enumerates dashboard widget kinds and ties each to a title resource code and to the builder that
 * creates its data, view and options editor. Each constant holds one builder instance created with
 * the enum, so every widget of a kind shares it. list returns the five kinds other than UNKNOWN,
 * whose builder produces nothing.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.List;

public enum WidgetType implements ITitledObject {
    AGGREGATION("dashboard_widget_aggregation", new AggregationWidgetBuilder()),
    CHART("dashboard_widget_chart", new ChartWidgetBuilder()),
    LIST("dashboard_widget_list", new ListWidgetBuilder()),
    SHORTCUTS("dashboard_widget_shortcuts", new ShortcutsWidgetBuilder()),
    SCRIPT("dashboard_widget_script", new ScriptWidgetBuilder()),
    UNKNOWN("dashboard_widget_unknown", new UnknownWidgetBuilder());

    private final String titleCode;
    private final IWidgetBuilder builder;

    WidgetType(final String titleCode, final IWidgetBuilder builder) {
        this.titleCode = titleCode;
        this.builder = builder;
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString(titleCode);
    }

    public String getTitleCode() {
        return titleCode;
    }

    public IWidgetBuilder builder() {
        return builder;
    }

    public static List<WidgetType> list() {
        return Arrays.asList(WidgetType.AGGREGATION, WidgetType.CHART, WidgetType.LIST, WidgetType.SHORTCUTS, WidgetType.SCRIPT);
    }

}
