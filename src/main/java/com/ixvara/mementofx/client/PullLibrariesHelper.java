/*
 * Pulls entries for several libraries one after another. The constructor resolves the ids to
 * stored libraries and drops unknown ones. Each run takes the next library and starts its pull
 * with run as the success handler, so the callback fires after the last pull succeeds, or at once
 * when no library is left.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.stream.Collectors;

public class PullLibrariesHelper {

    private final Queue<LocalLibrary> libraries;
    private final Runnable callback;

    public PullLibrariesHelper(Collection<String> ids, Runnable callback) {
        this.libraries = ids.stream()
                .map(Database.DB.libraries()::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedList::new)) ;
        this.callback = callback;
    }

    public void run() {
        LocalLibrary library = libraries.poll();

        if (library == null) {
            callback.run();
            return;
        }

        PullEntriesService pull = new PullEntriesService(library);
        pull.setOnSucceeded(workerStateEvent -> run());
        pull.restart();
    }

}
