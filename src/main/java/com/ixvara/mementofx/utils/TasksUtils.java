/*
 * Runs a supplier inside a JavaFX Task and passes its value to a consumer when it succeeds;
 * runLater does this on the FX application thread.
 */
package com.ixvara.mementofx.utils;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Task;

public class TasksUtils {
    public static <T> void runLater( Supplier<T> task, Consumer<T> result){
        Platform.runLater(()-> run(task, result));
    }

    /**
     * Task.run executes call on the current thread; if the supplier throws, succeeded is not
     * reached and the consumer is not called.
     */
    public static <T> void run( Supplier<T> task, Consumer<T> result){
        new Task<T>() {
            @Override
            protected T call() throws Exception {
                return task.get();
            }

            @Override
            protected void succeeded() {
                result.accept(getValue());
            }
        }.run();
    }
}
