/*
 * Downloads a cloud library into the local database on a background JavaFX task, then downloads
 * each of its slave libraries that is not yet stored locally. The task first pulls the model,
 * which holds the field templates and an optional AES key. It stores and commits the library and
 * clears the caches keyed by its UUID. It then pulls the entries from the model's version and
 * saves them with the latest right and data version. Slave libraries go through the same steps
 * after their descriptor is fetched through the rights call, and a failure on one slave is logged
 * without stopping the others or failing the task.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.lang3.StringUtils;

public class DownloadLibraryService extends Service<Void> {
    private final static Logger log = Logger.getLogger(DownloadLibraryService.class.getName());
    /**
     * Descriptor of the top library; its model UUID drives both the main download and the slave
     * lookup.
     */
    private LibraryDescriptor3 cloudDescriptor;

    public DownloadLibraryService(LibraryDescriptor3 cloudDescriptor){
        this.cloudDescriptor = cloudDescriptor;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                downloadLibrary(cloudDescriptor);
                // Slaves are listed from the model just stored by downloadLibrary, so this must
                // run after it; UUIDs already present in the library map are skipped.
                ModelUtils.listSlaveLibrariesUUIDs(cloudDescriptor.mModel.mUUID).stream().
                        filter(uuid -> !Database.DB.libraries().containsKey(uuid)).
                        forEach(this::downloadSlaveLibrary);
                return null;
            }

            private void downloadLibrary(LibraryDescriptor3 descriptor) throws IOException, MementoAPI.MementoRequestException {
                String libUUID = descriptor.mModel.mUUID;
                updateMessage("Downloading structure of library...");
                MementoPullModelCommand3.PullModelResult modelResult = MementoAPI.GET.pullModel(libUUID, 0, 0);
                Database.DB.fields(libUUID).putAll(modelResult.getFieldTemplates());

                LocalLibrary library = new LocalLibrary(libUUID, modelResult, descriptor.mOwner);
                library.setRight(descriptor.mRight);
                // The library key is set only when the model carries a non-empty AES key;
                // otherwise the library keeps no key.
                if (StringUtils.isNotEmpty(modelResult.getAESKey())){
                    library.setLibKey(LibraryKeyItem.create(modelResult.getAESKey()));
                }
                Database.DB.libraries().put(libUUID, library);
                // Committed before the entry pull, so the library and its field templates stay
                // stored even if that pull throws.
                Database.DB.commit();
                // Invalidation follows the commit so cached templates and entries for this UUID
                // are rebuilt from the stored data.
                ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());
                ModelCache.invalidateEntriesCache(libUUID);

                updateMessage("Downloading entries...");
                // Entries are requested against the model version returned by the pull above.
                MementoPullEntriesCommand3.PullEntriesResult entriesResult = MementoAPI.GET.
                        pullEntries(libUUID, modelResult.getModelVersion(), 0);
                Database.DB.putEntries(library, entriesResult.getEntries());
                // A right returned with the entries replaces the descriptor's right; a null one
                // leaves the earlier right in place.
                if (entriesResult.getRight() != null)
                    library.setRight(entriesResult.getRight());
                library.setDataVersion(entriesResult.getDataVersion());

                // Saves the right and data version that were set after the earlier commit.
                library.persist();
            }

            private void downloadSlaveLibrary(String libUUID) {
                try {
                    MementoGetLibraryRightCommand3.GetLibraryRightResult slaveRight = MementoAPI.GET.getRights(libUUID);
                    downloadLibrary(slaveRight.getDescriptor());
                }
                catch (Exception re) {
                    log.log(Level.WARNING, "Can't download slave library " + libUUID, re);
                }
            }

        };
    }
}
