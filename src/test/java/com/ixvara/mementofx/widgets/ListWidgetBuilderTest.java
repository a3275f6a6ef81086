/*
 * Checks that a STANDARD list widget created without entries shows entry colors once update gives
 * it an entry whose field is marked as the entry color. The widget's options are stored as JSON
 * written by Gson. The view is created, updated, and asked for a cell, all on the FX thread, and
 * the cell's private visibleOptions is then read by reflection.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.EntriesListCell;
import com.ixvara.mementofx.ui.EntriesListCellView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixvara.mementofx.MementoTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ListWidgetBuilderTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /** A standard list widget that was empty shows the color of the entries it gets later. */
    @Test
    @SuppressWarnings("unchecked")
    void updatedStandardListShowsColorsOfTheNewEntries() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        FieldTemplate color = MementoTestSupport.template(library.getUuid(), "Color", "ft_string", 0);
        // Marking this field as the entry color is what should turn on the color flag of the list
        // cells.
        color.setEntryColor(true);
        ListWidgetBuilder.ListWidgetOptions options = new ListWidgetBuilder.ListWidgetOptions();
        options.type = ListWidgetBuilder.ListWidgetType.STANDARD;
        Widget widget = new Widget();
        widget.setUuid(UUID.randomUUID().toString());
        widget.setLibraryUUID(library.getUuid());
        widget.setOptions(new Gson().toJson(options));
        ListWidgetBuilder builder = new ListWidgetBuilder();

        Object[] cell = new Object[1];
        onFx(() -> {
            // The view is created with an empty list, so at creation no entry has a color to show.
            ListView<Entry> view = (ListView<Entry>) builder.createView(new StackPane(), widget, new ArrayList<>());
            builder.update(widget, view, List.of(Entry.createEmpty(List.of(color), library.getUuid())));
            // The cell is made after update, so its visibleOptions must reflect the entries passed
            // to update, not the empty list the view started with.
            cell[0] = view.getCellFactory().call(view);
        });

        Field visibleOptions = EntriesListCell.class.getDeclaredField("visibleOptions");
        visibleOptions.setAccessible(true);
        assertTrue(((EntriesListCellView.VisibleOptions) visibleOptions.get(cell[0])).color);
    }
}
