/*
 * Loads the library editor's calendar view options and related libraries options from their FXML
 * on the FX thread, drives one control in each, and checks what lands in the objects passed to
 * init. The assertions read the field template and the entry pages directly after the edits, with
 * no save step in between.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The options that the library editor shows for the calendar view and for related libraries.
 */
class EditViewOptionsControllersTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /** Switching hours to minutes alone is stored in the duration field. */
    @Test
    void durationUnitIsStored() throws Throwable {
        FieldTemplate duration = MementoTestSupport.template("lib", "Length", "ft_int", 1);
        // The field starts with the hour duration role, and choosing index 1 in durationType
        // switches it to minutes.
        duration.setWeekEventTime(CalendarRoles.DURATION_HOUR.ordinal());
        MementoTestSupport.onFx(() -> {
            EditCalendarViewOptionsController controller =
                    new FXMLLoaderHelper<EditCalendarViewOptionsController>("/views/edit_calendar_view_options.fxml").getController();
            controller.init(List.of(duration));
            controller.durationType.getSelectionModel().select(1);
        });
        assertEquals(CalendarRoles.DURATION_MIN, duration.getCalendarRole());
    }

    /** A library moved to another page keeps its hidden aggregation, and later toggles go there. */
    @Test
    void togglesFollowTheLibrarysPage() throws Throwable {
        LocalLibrary related = MementoTestSupport.library();
        String uuid = related.getUuid();
        EntryPages pages = new EntryPages();
        // The first page comes from createDefaultPage with no field indexes and the second is a
        // bare EntryPage; the related library starts out hidden from aggregation on the first
        // page.
        EntryPages.EntryPage first = EntryPages.createDefaultPage(List.of());
        EntryPages.EntryPage second = new EntryPages.EntryPage();
        pages.addPage(first);
        pages.addPage(second);
        first._hideAggrMasterLibraries.add(uuid);
        MementoTestSupport.onFx(() -> {
            EditRelatedLibrariesOptionsController controller =
                    new FXMLLoaderHelper<EditRelatedLibrariesOptionsController>("/views/edit_related_libraries_options.fxml").getController();
            controller.init(pages, List.of(related));
            // Row 0 is the only related library. Its page is changed before visibility is toggled,
            // so the toggle is recorded on the new page.
            var relationVisible = (javafx.beans.property.BooleanProperty) controller.relationVisible.getCellObservableValue(0);
            ((javafx.beans.property.ObjectProperty<EntryPages.EntryPage>) controller.pageColumn.getCellObservableValue(0)).set(second);
            relationVisible.set(false);
        });
        assertTrue(second._hideAggrMasterLibraries.contains(uuid));
        // The invisible mark lands on the second page together with the moved aggregation mark,
        // and the first page gets none.
        assertTrue(second._invisibleMasterLibraries.contains(uuid));
        assertFalse(first._invisibleMasterLibraries.contains(uuid));
    }
}
