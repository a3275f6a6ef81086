/*
 * Runs the duplicate checks of LoadEntriesService on a given entry list in a background task. It
 * returns NonUniqueField groups for titles when the library requires unique names, and for every
 * field marked unique.
 */
package com.ixvara.mementofx.db;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class ValidationEntriesService extends Service<List<LoadEntriesService.NonUniqueField>> {
    private LocalLibrary library;
    private List<Entry>  entries;

    public ValidationEntriesService(LocalLibrary library, List<Entry> entries) {
        this.library = library;
        this.entries = entries;
    }

    @Override
    protected Task<List<LoadEntriesService.NonUniqueField>> createTask() {
        return new Task<List<LoadEntriesService.NonUniqueField>>(){
            @Override
            protected List<LoadEntriesService.NonUniqueField> call() throws Exception {
                List<LoadEntriesService.NonUniqueField> nonUniqueFields = new ArrayList<>();
                // An empty list returns an empty result without reading the library options.
                if (entries.size() > 0) {
                    if (library.getOptions().mUniqueNames) {
                        nonUniqueFields.addAll(LoadEntriesService.searchNonUniqueTitles(entries, new LibraryAccessManager(library)));
                    }
                    // The unique fields are taken from the first entry's fields, so every entry is
                    // expected to carry the same templates; a field missing from the first entry
                    // is not checked.
                    entries.get(0).getFields().stream().map(EntryField::getTemplate).filter(FieldTemplate::isUnique).forEach(t -> {
                        nonUniqueFields.addAll(LoadEntriesService.searchNonUniqueValues(entries, t));
                    });
                }
                return nonUniqueFields;
            }
        };
    }
}
