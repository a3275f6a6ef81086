/*
 * Loads the data for every widget placed on a dashboard in a background task. Each dashboard item
 * names a library and a widget, both are looked up in the database, and the widget type's builder
 * computes the data. Results follow the dashboard's item order and carry the dashboard item itself
 * alongside the widget, data and read-only flag.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadDashboardWidgetsService extends Service<List<LoadDashboardWidgetsService.DashboardWidgetItem>> {
    private final Dashboard dashboard;

    public LoadDashboardWidgetsService(Dashboard dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    protected Task<List<LoadDashboardWidgetsService.DashboardWidgetItem>> createTask() {
        return new Task<List<LoadDashboardWidgetsService.DashboardWidgetItem>>() {
            @Override
            protected List<LoadDashboardWidgetsService.DashboardWidgetItem> call() throws Exception {
                return dashboard.getItems().stream()
                        .map((i) -> {
                            Widget w = Database.DB.widgets(i.getLibUUID()).get(i.getWidgetUUID());
                            LocalLibrary lib = Database.DB.libraries().get(i.getLibUUID());
                            // An item whose widget or library is not found maps to null, so the
                            // list keeps one slot per dashboard item. Read-only is set when the
                            // library's isOwner is false.
                            if (w != null && lib != null) {
                                return new DashboardWidgetItem(w, w.getType().builder().createData(w, lib), !lib.isOwner(), i);
                            } else return null;
                        }).collect(Collectors.toList());
            }
        };
    }

    public static class DashboardWidgetItem extends LoadLibraryWidgetsService.WidgetItem {
        private final Dashboard.DashboardItem dashboardItem;

        public DashboardWidgetItem(Widget widget, Object data, boolean readonly, Dashboard.DashboardItem dashboardItem) {
            super(widget, data, readonly);
            this.dashboardItem = dashboardItem;
        }

        public Dashboard.DashboardItem getDashboardItem() {
            return dashboardItem;
        }
    }
}
