/*
 * Runs the aggregation in the background as a JavaFX Service. calc stores the templates and
 * entries, and restart cancels any running task and starts a new one. That task returns the lines
 * built by AggrBuilder over the access manager's visible fields.
 */
package com.ixvara.mementofx.aggr;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.Collection;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Фоновый расчёт агрегации
 */
public class CalcAggregationService extends Service<List<String>> {
    private Collection<FieldTemplate> fields;
    private List<Entry> entries;
    private LibraryAccessManager lac;

    public CalcAggregationService(LibraryAccessManager lac) {
        this.lac = lac;
    }

    public void calc(Collection<FieldTemplate> fields, List<Entry> entries) {
        this.fields = fields;
        this.entries = entries;
        // Service.restart must be called on the JavaFX application thread.
        restart();
    }

    @Override
    protected Task<List<String>> createTask() {
        return new Task<List<String>>() {
            @Override
            protected List<String> call() throws Exception {
                return new AggrBuilder(lac.visibleFields(fields, true)).calc(entries) ;
            }
        };
    }
}
