/*
 * Checks that moving an entry on the library calendar rewrites its date fields while keeping the
 * entry's length. Each test stores fields with calendar roles and one entry, then uses show to
 * build an EntriesCalendarView the way the library window does. On the FX thread it shifts the
 * shown calendar entry by one day with setInterval. It then reloads the entry from the database
 * and compares the stored values. The helpers convert between LocalDateTime and the date-time
 * field's Date value.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.NumberFieldController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EntriesCalendarViewTest {
    /**
     * A fixed start keeps every expected time exact.
     */
    private static final LocalDateTime START = LocalDateTime.of(2024, 3, 5, 10, 0);

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /**
     * The calendar role is stored on the template as the enum's ordinal.
     */
    private static FieldTemplate template(LocalLibrary library, String title, String type, int number, CalendarRoles role) {
        FieldTemplate template = MementoTestSupport.template(library.getUuid(), title, type, number);
        template.setWeekEventTime(role.ordinal());
        return template;
    }

    /**
     * Converts using the system default zone; dateTime reads back through the same controller, so
     * the zone cancels out in the comparisons.
     */
    private static void setDateTime(Entry entry, FieldTemplate template, LocalDateTime value) {
        ((DateTimeFieldController) template.getController()).saveDateValue(entry.getField(template.getUuid()),
                Date.from(value.atZone(ZoneId.systemDefault()).toInstant()));
    }

    private static LocalDateTime dateTime(Entry entry, FieldTemplate template) {
        return ((DateTimeFieldController) template.getController()).getLocalDateTime(entry.getField(template.getUuid()));
    }

    /** The library's calendar, set up as the library window sets it up, with the entry on it. */
    @SuppressWarnings("unchecked")
    private static EntriesCalendarView.CalendarEntry show(LocalLibrary library, List<FieldTemplate> templates, Entry entry) throws Exception {
        // Keyed by field uuid, the form in which both onSetupFields and onLoadEntries take the
        // fields.
        Map<String, FieldTemplate> fields = templates.stream().collect(Collectors.toMap(FieldTemplate::getUuid, t -> t));
        EntriesCalendarView view = new EntriesCalendarView();
        ObservableList<Entry> entries = FXCollections.observableArrayList();
        // The steps run in this order: init with the list, set up the fields, fill the list, then
        // load, so the entry is already in the list when the view builds its calendar entries.
        view.init(entries, library, new LibraryAccessManager(library));
        view.onSetupFields(fields);
        entries.setAll(entry);
        view.onLoadEntries(null, FXCollections.observableSet(), fields, FXCollections.observableArrayList());
        // The private map is keyed by entry UUID; an entry the view did not place yields null
        // here.
        Field calendarEntries = EntriesCalendarView.class.getDeclaredField("calendarEntries");
        calendarEntries.setAccessible(true);
        return ((Map<String, EntriesCalendarView.CalendarEntry>) calendarEntries.get(view)).get(entry.getUUID());
    }

    /** An entry moved on the calendar keeps its fractional duration in hours. */
    @Test
    void movedEntryKeepsItsDuration() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        FieldTemplate start = template(library, "Start", "ft_date_time", 0, CalendarRoles.START_EVENT);
        FieldTemplate hours = template(library, "Dur", "ft_real", 1, CalendarRoles.DURATION_HOUR);
        MementoTestSupport.storeFields(start, hours);
        Entry entry = Entry.createEmpty(List.of(start, hours), library.getUuid());
        setDateTime(entry, start, START);
        ((NumberFieldController) hours.getController()).setDoubleValue(entry.getField(hours.getUuid()), 1.5);
        entry.persist();

        MementoTestSupport.onFx(() -> {
            try {
                EntriesCalendarView.CalendarEntry shown = show(library, List.of(start, hours), entry);
                assertEquals(Duration.ofMinutes(90), shown.getDuration());
                // Both ends shift by one day, so the interval length stays at 90 minutes.
                shown.setInterval(shown.getStartAsLocalDateTime().plusDays(1), shown.getEndAsLocalDateTime().plusDays(1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Reloading from the database shows that setInterval saved the move.
        Entry stored = ModelUtils.getEntry(library.getUuid(), entry.getUUID(), List.of(start, hours));
        assertEquals(START.plusDays(1), dateTime(stored, start));
        // The hours field still holds 1.5 after the move, not a rounded whole number of hours.
        assertEquals(1.5, ((NumberFieldController) hours.getController()).getDoubleValue(stored.getField(hours.getUuid())));
    }

    /** A short entry, drawn longer than it is, keeps its own end after a move. */
    @Test
    void movedShortEntryKeepsItsEnd() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        FieldTemplate start = template(library, "Start", "ft_date_time", 0, CalendarRoles.START_EVENT);
        FieldTemplate end = template(library, "End", "ft_date_time", 1, CalendarRoles.END_EVENT);
        MementoTestSupport.storeFields(start, end);
        Entry entry = Entry.createEmpty(List.of(start, end), library.getUuid());
        setDateTime(entry, start, START);
        // The entry lasts only five minutes, which the calendar draws longer than it is.
        setDateTime(entry, end, START.plusMinutes(5));
        entry.persist();

        MementoTestSupport.onFx(() -> {
            try {
                EntriesCalendarView.CalendarEntry shown = show(library, List.of(start, end), entry);
                // The shown end may lie past the stored end, yet the stored end must move by
                // exactly one day, to one day plus five minutes after the start.
                shown.setInterval(shown.getStartAsLocalDateTime().plusDays(1), shown.getEndAsLocalDateTime().plusDays(1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        Entry stored = ModelUtils.getEntry(library.getUuid(), entry.getUUID(), List.of(start, end));
        assertEquals(START.plusDays(1), dateTime(stored, start));
        assertEquals(START.plusDays(1).plusMinutes(5), dateTime(stored, end));
    }
}
