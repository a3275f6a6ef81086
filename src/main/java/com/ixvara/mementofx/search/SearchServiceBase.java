/*
 * Runs searches one at a time on a single daemon thread. search stores the newest query and starts
 * a run if idle; otherwise it raises the canceled flag, which start clears.
 */
package com.ixvara.mementofx.search;

import java.util.concurrent.Executors;

import javafx.concurrent.Service;

public abstract class SearchServiceBase<T> extends Service<T> {
    protected volatile String query;
    private volatile boolean canceled;

    public SearchServiceBase(){
        setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
    }

    public void start(){
        this.canceled = false;
        super.start();
    }

    public void search(String query) {
        this.query = query;
        if (!isRunning()) {
            reset();
            start();
        } else {
            this.canceled = true;
        }
    }

    public boolean isCanceled() {
        return canceled;
    }
}
