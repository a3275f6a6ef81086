/*
 * Creates a copy of an entry on a background task, using the field templates of its library. Every
 * file field has its files copied locally and its remote file references cleared. Every
 * link-to-entry field with content gets a new random UUID string. The progress message tells which
 * step is running.
 */
package com.ixvara.mementofx.client;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CopyEntryService extends Service<Entry> {

    private Entry original;

    public CopyEntryService(Entry original) {
        this.original = original;
    }

    @Override
    protected Task<Entry> createTask() {
        return new Task<Entry>() {
            @Override
            protected Entry call() throws Exception {
                updateMessage(CommonStrings.getString("please_wait"));
                final Collection<FieldTemplate> fields = ModelUtils.getFields(original.getLibUUID());
                // The copy is built with the library's current field templates, so it follows the
                // library's present field set.
                final Entry entry = original.copy(fields);

                for (EntryField field : entry.getFields()) {
                    if (field.getController() instanceof FilesFieldControllerBase) {
                        updateMessage(CommonStrings.getString("download.cloud.files"));
                        copyFiles(field);
                    } else if (field.getController() instanceof LinkToEntryFieldController
                            && field.getContent().getStringContent() != null) {
                        field.getContent().setStringContent(UUID.randomUUID().toString());
                    }
                }
                return entry;
            }

            // Asks the controller for a local copy of each URI and drops any that return null.
            // Example: two URIs, where only the second can be copied, leave one line. The rest are
            // stored as newline-joined text, and then the remote file references are cleared.
            private void copyFiles(final EntryField field) throws IOException {
                final FilesFieldControllerBase controller = (FilesFieldControllerBase)field.getController();
                List<URI> localUris = new ArrayList<>();
                for (URI uri : controller.getListURI(field)) {
                    URI localUri = controller.getLocalCopyURI(field, uri);
                    if (localUri != null) {
                        localUris.add(localUri);
                    }
                }
                field.getContent().setStringContent(localUris.stream().map(URI::toString).collect(Collectors.joining("\n")));
                field.clearAllRemoteFiles();
            }
        };
    }
}
