/*
 * Checks that a library sorted by manual order and then by a field gives the table a sort order of
 * just that field's column. Both sort keys are added with value 1 before the view is built. After
 * init and onLoadEntries on the FX thread, the single sort column must carry the field template as
 * its user data.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.SortOptions;

import java.util.Map;

import javafx.collections.FXCollections;
import javafx.util.Pair;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EntriesTableViewTest {

    /** A library sorted by hand and then by a field shows that field's column as the table's sort. */
    @Test
    void manualThenFieldSortSortsByTheFieldColumn() throws Throwable {
        MementoTestSupport.start(true);
        LocalLibrary library = MementoTestSupport.library();
        FieldTemplate name = MementoTestSupport.template(library.getUuid(), "Name", "ft_string", 0);
        // Manual order comes first and the field second, the order the test name describes.
        library.getSortOptions().getSort().add(new Pair<>(SortOptions.SORT_MANUALLY, 1));
        library.getSortOptions().getSort().add(new Pair<>(name.getUuid(), 1));
        MementoTestSupport.onFx(() -> {
            EntriesTableView view = new EntriesTableView();
            view.init(FXCollections.observableArrayList(), library, new LibraryAccessManager(library));
            view.onLoadEntries(null, FXCollections.observableSet(), Map.of(name.getUuid(), name), FXCollections.observableArrayList());
            // Manual order has no column of its own, so only the field's column appears in the
            // sort order.
            assertEquals(1, view.tableView.getSortOrder().size());
            assertEquals(name, view.tableView.getSortOrder().get(0).getUserData());
        });
    }
}
