/*
 * Drives FilterDialog as a user would and checks the LibraryFilter it returns. setUp starts the
 * app once and makes a library with a single string field, Name, and three entries: Apple, Banana
 * and Pear. The edit helper opens the dialog on the FX thread, runs the test's edits against its
 * controller, presses OK and hands back the result. One test applies the filter it builds with
 * LoadEntriesService, while the other reopens a stored filter and checks what survives.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.filters.StringFieldFilter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilterDialogControllerTest {
    /**
     * Set once in setUp and read by both tests.
     */
    private static LocalLibrary library;
    /**
     * The library's field templates keyed by uuid, read back after Name is stored; the dialog is
     * given these to build conditions on.
     */
    private static Map<String, FieldTemplate> fields;

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
        // The toolkit stays up after the last dialog closes.
        Platform.setImplicitExit(false);
        LibrariesCommentsCache.GET.init();
        library = MementoTestSupport.library();
        FieldTemplate name = MementoTestSupport.template(library.getUuid(), "Name", "ft_string", 0);
        // The field goes into the database's field map before getFieldsMap reads it, so fields
        // holds Name.
        Database.DB.fields(library.getUuid()).put(name.getUuid(), name.createModel());
        fields = ModelUtils.getFieldsMap(library.getUuid());
        for (String fruit : List.of("Apple", "Banana", "Pear")) {
            // Each entry is created with every field of the library, which here is only Name.
            Entry entry = Entry.createEmpty(fields.values(), library.getUuid());
            entry.getFieldByName("Name").getContent().setStringContent(fruit);
            entry.persist();
        }
    }

    /** Opens the dialog on the filter, lets the user edit it and presses OK. */
    private static LibraryFilter edit(LibraryFilter filter, Consumer<FilterDialogController> user) throws Throwable {
        // A one-element array lets the lambda that runs on the FX thread hand the result back,
        // because a plain local could not be assigned inside it.
        LibraryFilter[] result = new LibraryFilter[1];
        MementoTestSupport.onFx(() -> {
            FilterDialog dialog = new FilterDialog(filter, fields);
            // show, not showAndWait, so the code goes straight on to the edits and the OK press
            // while the dialog is open.
            dialog.show();
            user.accept(dialog.getController());
            ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire();
            result[0] = dialog.getResult();
        });
        return result[0];
    }

    @Test
    void filterBuiltInTheDialogIsAppliedByTheLibrary() throws Throwable {
        LibraryFilter filter = edit(LibraryFilter.create(), c -> {
            c.filterName.setText("With pp");
            // The first item of addConditionButton adds a condition, and its text box, found by
            // the id text, receives pp.
            c.addConditionButton.getItems().get(0).fire();
            ((TextField) c.conditionsBox.lookup("#text")).setText("pp");
        });

        // Stored as the library's current filter, which its entries load applies.
        Database.DB.filters(library.getUuid()).put(filter.getUuid(), filter);
        // The filter passed in is the one read back from the database map, which is the one the
        // library would apply.
        LoadEntriesService service = new LoadEntriesService(library.getUuid(), library.getSortOptions(),
                Database.DB.filters(library.getUuid()).get(filter.getUuid()));
        CompletableFuture<LoadEntriesService.LoadEntriesResult> loaded = new CompletableFuture<>();
        MementoTestSupport.onFx(() -> {
            // The handlers are set before start and on the FX thread, so even a fast finish is not
            // missed; the future carries the result or the failure back to the test thread.
            service.setOnSucceeded(e -> loaded.complete(service.getValue()));
            service.setOnFailed(e -> loaded.completeExceptionally(service.getException()));
            service.start();
        });

        assertEquals("With pp", filter.getName());
        // Of Apple, Banana and Pear only Apple contains pp; the wait is at most 10 seconds.
        assertEquals(List.of("Apple"), loaded.get(10, TimeUnit.SECONDS).getEntries().stream()
                .map(e -> e.getFieldByName("Name").getStringValue()).collect(Collectors.toList()));
    }

    @Test
    void reopenedFilterKeepsItsConditionsAndDropsDeletedOnes() throws Throwable {
        // The rule is built from JSON, in the way a stored filter's rules are read back.
        StringFieldFilter.StringFieldFilterRule rule = ModelUtils.gson.fromJson("{text: 'an'}", StringFieldFilter.StringFieldFilterRule.class);
        LibraryFilter.FilterGroup group = new LibraryFilter.FilterGroup(LibraryFilter.FilterGroup.GROUP_BY_OR);
        group.getChilds().add(new LibraryFilter.FilterItem(fields.keySet().iterator().next(), rule));
        // The second item names a field uuid that the library does not have.
        group.getChilds().add(new LibraryFilter.FilterItem("gone-field", rule));
        LibraryFilter stored = new LibraryFilter("filter-1", "Stored", group);
        stored.setUseAsTab(true);

        LibraryFilter kept = edit(stored, c -> { });
        assertEquals("filter-1", kept.getUuid());
        assertTrue(kept.isUseAsTab());
        assertEquals(LibraryFilter.FilterGroup.GROUP_BY_OR, kept.getRootGroup().getGroupType());
        // Of the two items, only the one for the existing Name field is left.
        assertEquals(1, kept.getRootGroup().getChilds().size());
        // The rules are compared through their JSON, so equal content passes whatever rule object
        // the dialog hands back.
        assertEquals(ModelUtils.gson.toJson(rule),
                ModelUtils.gson.toJson(((LibraryFilter.FilterItem) kept.getRootGroup().getChilds().get(0)).getRules()));

        // Fires the first button found in the conditions box, after which the root group holds no
        // items.
        LibraryFilter emptied = edit(stored, c -> ((Button) c.conditionsBox.lookup(".button")).fire());
        assertTrue(emptied.getRootGroup().getChilds().isEmpty());
    }
}
