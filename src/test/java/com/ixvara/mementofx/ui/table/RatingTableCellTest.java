/*
 * Checks the star-rating column of the entries table, both showing stored ratings and saving new
 * ones. A stored integer rating must show as the cell's Rating control, and a changed rating must
 * be saved only when the access manager holds a write right. entry() persists one entry with a
 * given rating. firstRowStars builds an EntriesTableView for the given entries and access manager,
 * shows it in a new stage and returns the first Rating found inside a table cell. setUp runs once
 * and creates the shared library and its "Stars" field of type ft_rating.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.library.EntriesTableView;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;

import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.controlsfx.control.Rating;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RatingTableCellTest {
    private static LocalLibrary library;
    private static FieldTemplate stars;

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
        library = MementoTestSupport.library();
        stars = MementoTestSupport.template(library.getUuid(), "Stars", "ft_rating", 0);
        Database.DB.fields(library.getUuid()).put(stars.getUuid(), stars.createModel());
    }

    /**
     * Persists at once, so the read-back through ModelUtils in the second test finds the entry.
     */
    private static Entry entry(int rating) {
        Entry entry = Entry.createEmpty(List.of(stars), library.getUuid());
        entry.getFieldByName("Stars").getContent().setIntContent(rating);
        entry.persist();
        return entry;
    }

    /** The stars of the first row of the library's entries table. */
    private static Rating firstRowStars(LibraryAccessManager access, Entry... entries) {
        // The steps run in a fixed order. init hands over the entries, library and access manager.
        // onLoadEntries supplies the only field, so a Stars column exists. The table is shown in a
        // stage and laid out, and only then is the lookup run.
        EntriesTableView view = new EntriesTableView();
        view.init(FXCollections.observableArrayList(entries), library, access);
        // Only the Stars field is passed in the field map, so it is the one column the table
        // builds; the other arguments are null or empty collections.
        view.onLoadEntries(null, FXCollections.observableSet(), Map.of(stars.getUuid(), stars), FXCollections.observableArrayList());
        view.tableView.setVisible(true);
        Stage stage = new Stage();
        stage.setScene(new Scene(view.tableView, 400, 300));
        stage.show();
        // Lays the table out so its cells exist before the lookup; lookup returns the first node
        // matching .table-cell .rating, or null when none does.
        view.tableView.layout();
        return (Rating) view.tableView.lookup(".table-cell .rating");
    }

    @Test
    void storedRatingShowsInTheEntriesTable() throws Throwable {
        Entry entry = entry(3);
        MementoTestSupport.onFx(() -> {
            Rating rating = firstRowStars(new LibraryAccessManager(library), entry);
            // The stored 3 shows as 3 stars on a scale whose maximum is 5.
            assertEquals(3, rating.getRating());
            assertEquals(5, rating.getMax());
        });
    }

    @Test
    void clickedStarIsSavedOnlyWhereTheLibraryMayBeEdited() throws Throwable {
        Entry entry = entry(2);
        // writer carries a LibraryRightModel3 with mWrite set to 1, while the manager built inside
        // onFx gets no right set at all.
        LibraryAccessManager writer = new LibraryAccessManager(library);
        LibraryRightModel3 right = new LibraryRightModel3();
        right.mWrite = 1;
        writer.setRight(right);
        MementoTestSupport.onFx(() -> {
            // Without a right set, the stars are disabled, so nothing can be clicked.
            assertTrue(firstRowStars(new LibraryAccessManager(library), entry).isDisabled());
            Rating rating = firstRowStars(writer, entry);
            assertFalse(rating.isDisabled());
            // Changing the rating from 2 to 4 in the enabled cell is what should save the entry;
            // the assert below reads it from storage.
            rating.setRating(4);
        });
        // Reads the stored entry anew, so 4 proves the click reached storage and not just the
        // control.
        assertEquals(4, ModelUtils.getEntry(library.getUuid(), entry.getUUID(), List.of(stars))
                .getFieldByName("Stars").getContent().getIntContent());
    }
}
