package com.ixvara.mementofx.utils;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.application.Platform;

public class TaskQueueFxExecutor {
    private final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Only the call that makes the queue size 1 starts draining. Later calls made while tasks are
     * still queued just append and rely on that running loop.
     */
    public synchronized void addTask(Runnable task){
        taskQueue.add(task);
        if (taskQueue.size() == 1) executeTasks();
    }

    /**
     * Each task is polled and handed to the FX thread. A task that throws is put back and
     * draining starts again, so a task that always fails keeps being retried. A task that fails
     * to schedule is not put back; the failure is passed on to the caller.
     */
    private void executeTasks() {
        while (!taskQueue.isEmpty()){
            final Runnable task = taskQueue.poll();
            Platform.runLater(() -> {
                try {
                    task.run();
                } catch (Exception e1) {
                    taskQueue.add(task);
                    executeTasks();
                }
            });
        }
    }
}
