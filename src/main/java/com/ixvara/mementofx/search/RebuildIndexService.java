/*
 * Rebuilds the full-text index in the background. The task empties the index, closes and reopens
 * it, then reindexes each given library that the database still holds and that is not encrypted,
 * showing that library's title as the progress message. reindex attaches a progress dialog to the
 * service and starts it, and failures are logged.
 */
package com.ixvara.mementofx.search;

import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.controlsfx.dialog.ProgressDialog;

public class RebuildIndexService extends Service<Void> {
    private static final Logger log = Logger.getLogger(RebuildIndexService.class.getName());

    private List<LibraryDescriptor3> libraries;

    public RebuildIndexService(List<LibraryDescriptor3> libraries){
        this.libraries = libraries;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // deleteAll commits the empty index before close, so the reopened writer starts
                // with no documents.
                Search.GET.deleteAll();
                Search.GET.close();
                Search.GET.init();
                // The presence check runs before the encryption check, which looks the library up
                // by key and needs it to exist.
                libraries.stream()
                        .filter(l -> Database.DB.libraries().containsKey(l.mModel.mUUID))
                        .filter(l -> !Database.DB.libraries().get(l.mModel.mUUID).isEncrypted())
                        .forEach(l -> {
                            updateMessage(String.format(CommonStrings.getString("reindex.message"), l.mModel.mTitle));
                            Search.GET.index(l.mModel.mUUID, Database.DB.entries(l.mModel.mUUID).values());
                        });
                return null;
            }
        };
    }

    @Override
    protected void failed() {
        super.failed();
        log.log(Level.SEVERE, "Can't rebuild index", getException());
    }

    public void reindex(){
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(CommonStrings.getString("reindex"));
        start();
    }

}
