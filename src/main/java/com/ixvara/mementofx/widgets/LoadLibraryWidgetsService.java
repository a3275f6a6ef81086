/*
 * Loads all widgets of one library on a background thread and computes each one's data with its
 * type's builder. The library is looked up once per run and the widgets are put in their natural
 * order. A result is marked read-only when the library's isOwner is false.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class LoadLibraryWidgetsService extends Service<List<LoadLibraryWidgetsService.WidgetItem>> {
    private String libUUID;

    public LoadLibraryWidgetsService(String libUUID) {
        this.libUUID = libUUID;
    }

    @Override
    protected Task<List<LoadLibraryWidgetsService.WidgetItem>> createTask() {
        // Each start of the service builds a new task, so a restart reloads the current widgets
        // from the database.
        return new Task<List<LoadLibraryWidgetsService.WidgetItem>>() {
            @Override
            protected List<WidgetItem> call() throws Exception {
                LocalLibrary library = Database.DB.libraries().get(libUUID);
                return Database.DB.widgets(libUUID).values().stream()
                        .sorted()
                        .map((w) -> new WidgetItem(w, w.getType().builder().createData(w, library), !library.isOwner()))
                        .collect(Collectors.toList());
            }
        };
    }

    public static class WidgetItem {
        public Widget widget;
        public Object data;

        public boolean readonly;
        public WidgetItem(Widget widget, Object data, boolean readonly) {
            this.widget = widget;
            this.data = data;
            this.readonly = readonly;
        }

        public boolean isReadonly() {
            return readonly;
        }
        public Widget getWidget() {
            return widget;
        }
    }
}
