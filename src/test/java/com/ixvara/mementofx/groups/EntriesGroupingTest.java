/*
 * Checks that the library's grouped view places each entry under the groups its field value falls
 * in. A field is added to the library's group options, and entries are filled through the field's
 * import parser. An EntriesGroupView is then built and loaded on the FX thread, and the tree's
 * top-level items are read back as group title and member indices.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.library.EntriesGroupView;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.IImportedField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EntriesGroupingTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /**
     * Groups follow the field's own order, not their text; an entry with several values sits in
     * the group of each.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
            "ft_date; month; 05.03.2024|20.03.2024|01.04.2024|10.01.2025; [March 2024=[0, 1], April 2024=[2], January 2025=[3]]",
            "ft_tags; ;      red sweet|green|red;                         [green=[1], red=[0, 2], sweet=[0]]",
    })
    void libraryViewGroupsEntriesByField(String type, String groupOption, String values, String expected) throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        FieldTemplate field = MementoTestSupport.template(library.getUuid(), "Field", type, 0);
        // The group option comes from the CSV row: month for the date field, and null for the tags
        // row because its cell is blank.
        library.getGroupOptions().addField(field, groupOption);
        List<Entry> entries = new ArrayList<>();
        // Split runs without a limit, and no value here is empty, so each value gives exactly one
        // entry.
        for (String value : values.split("\\|")) {
            Entry entry = Entry.createEmpty(Collections.singletonList(field), library.getUuid());
            EntryField entryField = entry.getField(field.getUuid());
            IFieldParser parser = ((IImportedField) field.getController()).getFieldParser();
            parser.parse(entryField, value, parser.getDefaultParserOptions());
            entries.add(entry);
        }

        List<String> groups = new ArrayList<>();
        // The view and its tree are JavaFX controls, so they are built and read on the FX thread.
        // The groups list is filled there and checked only after onFx returns.
        MementoTestSupport.onFx(() -> {
            EntriesGroupView view = new EntriesGroupView();
            // init returns the view's node, which is cast here to the TreeView holding the groups.
            TreeView<?> tree = (TreeView<?>) view.init(FXCollections.observableArrayList(entries), library, new LibraryAccessManager(library));
            // Loading is given the field map from UUID to template. The context menu, set and list
            // are passed empty.
            view.onLoadEntries(new ContextMenu(), FXCollections.observableSet(),
                    Collections.singletonMap(field.getUuid(), field), FXCollections.observableArrayList());
            // Each top-level tree item is a group, and its children are entries, mapped back to
            // their indices. For the date row, 05.03 and 20.03 both fall in March 2024, which
            // gives March 2024=[0, 1].
            for (TreeItem<?> group : tree.getRoot().getChildren()) {
                groups.add(group.getValue() + "=" + group.getChildren().stream()
                        .map(item -> entries.indexOf(item.getValue())).collect(Collectors.toList()));
            }
        });

        assertEquals(expected, groups.toString());
    }
}
