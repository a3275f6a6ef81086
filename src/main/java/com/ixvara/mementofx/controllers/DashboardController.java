/*
 * Lays out a dashboard's widgets in a grid whose column count comes from the dashboard, loading
 * widget data on a background service and rebuilding the grid each time a load succeeds. init must
 * run first: it sets the column constraints and creates the load service that every later refresh
 * restarts. On each load, views whose widget type supports updates are reused by widget UUID and
 * the rest are rebuilt. Each view gets edit, copy and delete callbacks that persist the change and
 * reload. After the first successful load, the libraries the dashboard refers to are pulled once,
 * and widgets reload when the pull calls back.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.PullLibrariesHelper;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.dialogs.AddDashboardWidgetDialog;
import com.ixvara.mementofx.dialogs.EditDashboardDialog;
import com.ixvara.mementofx.dialogs.EditWidgetDialog;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.ui.WidgetView;
import com.ixvara.mementofx.utils.ClassUtils;
import com.ixvara.mementofx.widgets.LoadDashboardWidgetsService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import net.engio.mbassy.listener.Handler;

public class DashboardController {

    public GridPane widgetsPane;

    private LoadDashboardWidgetsService loadService;
    private Dashboard dashboard;
    private boolean synced = false;

    void init(Dashboard dashboard) {
        this.dashboard = dashboard;

        // Existing constraints are cleared so that calling init again after an edit does not stack
        // extra columns; each column gets an equal share, e.g. 3 columns give 33.33% each.
        widgetsPane.getColumnConstraints().clear();
        for (int i=0; i<dashboard.getColumns(); i++) {
            ColumnConstraints columnConstraints = new ColumnConstraints();
            columnConstraints.setHgrow(Priority.ALWAYS);
            columnConstraints.setPercentWidth(100.0 / (double) dashboard.getColumns());
            widgetsPane.getColumnConstraints().add(columnConstraints);
        }

        // A new service replaces any earlier one, and onLoadWidgets, updateWidgets and addWidgets
        // all use whichever service was created last.
        loadService = new LoadDashboardWidgetsService(dashboard);
        loadService.setOnSucceeded(this::onLoadWidgets);
        loadService.restart();
    }

    private void onLoadWidgets(WorkerStateEvent workerStateEvent) {
        // Reusable views are collected before the children are cleared, so they can be matched to
        // the new items by widget UUID.
        Map<String, WidgetView> widgetNodes = getWidgetUpdatableNodes();
        widgetsPane.getChildren().clear();

        int currentColumn = 0;
        int currentRow = 0;


        for (LoadDashboardWidgetsService.DashboardWidgetItem wi : loadService.getValue()) {
            WidgetView wv;
            if (widgetNodes.containsKey(wi.getWidget().getUuid())) {
                wv = widgetNodes.get(wi.getWidget().getUuid());
                // When update returns false, the old view cannot take the new item and a fresh
                // view is built instead.
                if (!wv.update(wi)) {
                    wv = new WidgetView(wi);
                }
            } else {
                wv = new WidgetView(wi);
            }
            setWidgetMenuCallback(wv);
            // Widgets fill the grid row by row, each spanning its item's size in columns, and
            // placement wraps once the running column reaches or passes the column count; with 3
            // columns and sizes 2 then 2, the first goes at column 0 and the second at column 2,
            // after which the column is 4 and the next widget starts row 1.
            widgetsPane.add(wv, currentColumn, currentRow, wi.getDashboardItem().getSize(), 1);
            currentColumn += wi.getDashboardItem().getSize();
            if (currentColumn >= dashboard.getColumns()) {
                currentColumn = 0;
                currentRow++;
            }
        }

        // The flag limits the automatic library pull to the first load; later pulls come only from
        // updateDashboard.
        if (!synced) {
            sync();
        }
    }

    private Map<String, WidgetView> getWidgetUpdatableNodes() {
        // Collectors.toMap throws IllegalStateException if two updatable views share a widget
        // UUID.
        return widgetsPane.getChildren().stream()
            .filter(n -> n instanceof WidgetView)
            .map(n -> (WidgetView) n)
            .filter(n -> n.getWidgetItem().getWidget().getType().builder().isSupportUpdate())
            .collect(Collectors.toMap(n -> n.getWidgetItem().getWidget().getUuid(), n -> n));
    }

    private void updateWidgets() {
        loadService.restart();
    }

    private void setWidgetMenuCallback(WidgetView widgetView) {
        // Readonly widgets get no edit or copy handlers; every widget gets the delete handler.
        if (!widgetView.getWidgetItem().isReadonly()) {
            widgetView.setOnEditListener(widgetItem -> new EditWidgetDialog(widgetItem.widget).showAndWait()
                .ifPresent(b -> updateWidgets()));
            widgetView.setOnCopyListener(widgetItem -> {
                Widget copy = ClassUtils.deepCopy(widgetItem.getWidget());
                // The copy's order is one past the highest order among its library's widgets, or 1
                // if the library has none, and its UUID is cleared before the edit dialog opens.
                copy.setOrder(Database.DB.widgets(copy.getLibraryUUID())
                    .values().stream().map(Widget::getOrder).max(Integer::compare).orElse(0) + 1);
                copy.setUuid(null);
                new EditWidgetDialog(copy).showAndWait()
                    .ifPresent(b -> {
                        updateWidgets();
                        // Only a confirmed dialog adds the copy to the dashboard; addWidgets
                        // persists and restarts the load as well.
                        addWidgets(Collections.singletonList(copy));
                    });
            });
        }

        widgetView.setOnDeleteListener(widgetItem -> {
            // The widget removed is the one held by the captured widgetView, not the callback
            // argument.
            dashboard.remove(widgetView.getWidgetItem().getWidget());
            dashboard.persist();
            updateWidgets();
        });
    }

    public void onAddWidget(ActionEvent actionEvent) {
        new AddDashboardWidgetDialog(dashboard).showAndWait()
                .ifPresent(this::addWidgets);
    }

    private void addWidgets(List<Widget> widgetItem) {
        // Widgets the dashboard already contains are skipped, so adding the same widget twice
        // yields a single dashboard item.
        dashboard.getItems().addAll(
                widgetItem.stream()
                    .filter(w -> !dashboard.isContains(w))
                    .map(Dashboard.DashboardItem::create)
                    .collect(Collectors.toList()));
        dashboard.persist();

        /* Perform reloading after popup closed */
        loadService.restart();
    }

    public void onEditDashboard(ActionEvent actionEvent) {
        new EditDashboardDialog(dashboard).showAndWait()
            .ifPresent(d -> {
                dashboard.persist();
                // Re-running init rebuilds the columns and creates a new load service, so a
                // changed column count takes effect.
                init(dashboard);
            });
    }

    public void updateDashboard(ActionEvent actionEvent) {
        sync();
    }

    /**
     * Any entry change event reloads all widgets.
     */
    @Handler
    public void onChangeEntryEvent(final ChangeEntryEvent e) {
        updateWidgets();
    }

    private void sync() {
        // Library UUIDs are collected into a set so each library is pulled once, and updateWidgets
        // runs as the helper's callback.
        synced = true;
        Set<String> ids = dashboard.getItems().stream()
                .map(Dashboard.DashboardItem::getLibUUID)
                .collect(Collectors.toSet());
        new PullLibrariesHelper(ids, this::updateWidgets).run();
    }
}
