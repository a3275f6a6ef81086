/*
 * Wraps an arbitrary Memento API call in a reusable JavaFX service; each run invokes the supplier
 * on a background task and yields its result.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client.results.MementoResultBase;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CloudCommandService<T extends MementoResultBase> extends Service<T> {

    @FunctionalInterface
    public interface SafeSupplier<T> {
        T get() throws Exception;
    }

    private SafeSupplier<T> supplier;

    public CloudCommandService(SafeSupplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    protected Task<T> createTask() {
        return new Task<T>() {
            @Override
            protected T call() throws Exception {
                // The supplier is called again on every start or restart, so each run makes a
                // fresh request.
                return supplier.get();
            }
        };
    }
}
