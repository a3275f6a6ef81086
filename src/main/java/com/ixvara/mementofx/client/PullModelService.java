/*
 * Downloads a library's structure on a background task and applies it on the FX thread when the
 * task succeeds. succeeded clears the structure caches, stores the field templates, and updates
 * the model version, options, title and icon. It adds or removes the encryptor depending on
 * whether the server sent a key, then persists the library. Finally it restarts the next service
 * or posts sync complete, and always posts a ChangeLibraryEvent.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibraryCommonCache;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PullModelService extends Service<MementoPullModelCommand3.PullModelResult> {
    private LocalLibrary library;
    private Service nextService;

    public PullModelService(LocalLibrary library, Service nextService) {
        this.library = library;
        this.nextService = nextService;
    }

    @Override
    protected Task<MementoPullModelCommand3.PullModelResult> createTask() {
        return new Task<MementoPullModelCommand3.PullModelResult>() {
            @Override
            protected MementoPullModelCommand3.PullModelResult call() throws Exception {
                MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString("status_syncing_structure")));
                return MementoAPI.GET.pullModel(library.getUuid(), library.getModelVersion(), library.getDataVersion());
            }

        };
    }

    @Override
    protected void failed(){
        if (getException() instanceof MementoAPI.MementoRequestException){
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException)getException();
            LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
        }
        else {
            LibraryOperationEvent.postSyncError(library.getUuid(), String.valueOf(getException()));
        }
    }

    @Override
    protected void succeeded() {
        super.succeeded();

        // The library and trigger caches are cleared, and the template and entry caches are
        // invalidated after the write, so no cached data from the old structure is served.
        LibraryCommonCache.GET.clear(library.getUuid());
        TriggersManager.INSTANCE.clearCache(library.getUuid());

        // putAll adds or replaces templates by key, and stored templates absent from the result
        // remain.
        Database.DB.fields(library.getUuid()).putAll(getValue().getFieldTemplates());
        Database.DB.commit();

        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(library.getUuid());
        ModelCache.invalidateEntriesCache(library.getUuid());

        library.setModelVersion(getValue().getModelVersion());
        library.setOptions(getValue().getLibraryOptions());
        library.setTitle(getValue().getTitle());
        library.setIconId(getValue().getIcon());

        // A key on an unencrypted library installs a new key and encryptor, and no key on an
        // encrypted library removes both. An already encrypted library that receives a key keeps
        // its existing key.
        if (getValue().getAESKey() != null && !library.isEncrypted()){
            library.setLibKey(LibraryKeyItem.create(getValue().getAESKey()));
            LibraryCryptManager.INSTANCE.setEncryptor(library);
        }
        else if (getValue().getAESKey() == null && library.isEncrypted()){
            library.setLibKey(null);
            LibraryCryptManager.INSTANCE.removeEncryptor(library.getUuid());
        }

        library.persist();

        // With a next service, posting sync complete is left to that service.
        if (nextService != null){
            nextService.restart();
        }
        else{
            LibraryOperationEvent.postSyncComplete(library.getUuid());
        }

        MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, false)).now();
    }
}
