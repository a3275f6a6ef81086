/*
 * Shared base for the push services: it holds the library and routes the task's outcome. A null
 * result calls onPushNull, a result with update errors posts them for the library, and any other
 * result calls the subclass's onPushSuccess. On failure, a request exception reporting a model or
 * data version mismatch starts the matching pull service with this service handed to it. Other
 * request errors post a localized sync error, and any other exception posts its text.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.FullStorageEvent;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.resources.CommonStrings;

import javafx.concurrent.Service;

import org.apache.commons.io.FileUtils;

public abstract class PushServiceBase extends Service<MementoPushCommand3.PushResult> {
    /**
     * Read by the subclasses' tasks for the current versions, and updated and persisted there with
     * the versions the server returns.
     */
    protected LocalLibrary library;

    public PushServiceBase(LocalLibrary library) {
        this.library = library;
    }

    /**
     * The argument is a string resource key that is turned into the localized status text.
     */
    protected void postOperationEvent(String message) {
        MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString(message)));
    }

    @Override
    protected void failed() {
        if (getException() instanceof MementoAPI.MementoRequestException) {
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException) getException();
            if (mre.isModelNotEqual()) {
                new PullModelService(library, this).start();
            } else if (mre.isDataNotEqual()) {
                new PullEntriesService(library, this).start();
            } else if (mre.getErrorMessage().startsWith("too_big_file")) {
                // the size limit follows the error code after a space
                long maxFileSize = Long.parseLong(mre.getErrorMessage().split(" ")[1]);
                LibraryOperationEvent.postSyncError(library.getUuid(), String.format(CommonStrings.getString("sync_error.big_file"), FileUtils.byteCountToDisplaySize(maxFileSize)));
            } else {
                // The error code picks the string key, so "full_storage" reads
                // "sync_error.full_storage" and also posts a FullStorageEvent.
                LibraryOperationEvent.postSyncError(library.getUuid(), CommonStrings.getString("sync_error." + mre.getErrorMessage()));
                if ("full_storage".equals(mre.getErrorMessage())) {
                    MementoApp.postEvent(new FullStorageEvent());
                }
            }
        }
        else {
            LibraryOperationEvent.postSyncError(library.getUuid(), String.valueOf(getException()));
        }
    }

    @Override
    protected void succeeded() {
        // The null check comes first because getUpdateErrors is called on the result in the next
        // branch.
        if (getValue() == null)
            onPushNull();
        else if (getValue().getUpdateErrors().size() > 0)
            LibraryOperationEvent.postHaveSyncUpdateErrors(library.getUuid(), getValue().getUpdateErrors());
        else
            onPushSuccess();
    }

    protected abstract void onPushSuccess();

    protected void onPushNull() {
    }
}
