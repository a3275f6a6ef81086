/*
 * Shows a library's entries on a CalendarFX calendar and writes calendar edits back into the
 * entries' fields. onSetupFields picks the start, end, duration and color field templates and
 * installs the views that paint entries. init wires the callbacks and a list listener that turns
 * later additions and removals into CalendarEntry objects, indexed by entry UUID. Moving or
 * resizing a CalendarEntry saves the changed field, posts a ChangeEntryEvent and restarts a
 * one-second timer that starts a PushEntriesService. An entry added while no start template is set
 * is never placed, so onSetupFields should run before entries reach the list; the page layout is
 * stored per library as JSON on each change and restored in init.
 */
package com.ixvara.mementofx.controllers.library;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.model.Interval;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.DayViewBase;
import com.calendarfx.view.DraggedEntry;
import com.calendarfx.view.MonthSheetView;
import com.calendarfx.view.RequestEvent;
import com.calendarfx.view.WeekDayView;
import com.calendarfx.view.page.DayPage;
import com.calendarfx.view.page.MonthPage;
import com.calendarfx.view.page.WeekPage;
import com.google.gson.Gson;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.calendar.LibraryAgendaEntryCell;
import com.ixvara.mementofx.calendar.LibraryCalendarSkin;
import com.ixvara.mementofx.calendar.LibraryDatePopOver;
import com.ixvara.mementofx.calendar.LibraryDayEntryView;
import com.ixvara.mementofx.calendar.LibraryMonthEntryView;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.DateTimeFieldController;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.NumberFieldController;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;

import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;

public class EntriesCalendarView implements IEntriesView {
    private static final Logger log = Logger.getLogger(EntriesCalendarView.class.getName());

    private final CalendarView calendarView;
    private ObservableList<com.ixvara.mementofx.db.models.Entry> entries;
    /**
     * Mirrors the selected CalendarEntry objects as memento entries, kept in step by the selection
     * listener in the constructor; the order follows selection events, not dates.
     */
    private final ObservableList<com.ixvara.mementofx.db.models.Entry> selectedEntries = FXCollections.observableArrayList();
    /**
     * Bound in the constructor to the first element the selection set yields on iteration, or null
     * when nothing is selected; with several selected, which one comes first depends on the set's
     * order.
     */
    private final ObjectProperty<com.ixvara.mementofx.db.models.Entry> selectedEntry = new SimpleObjectProperty<>();
    private LocalLibrary library;

    /**
     * Maps entry UUID to its CalendarEntry, so removeEvents and select can find calendar items
     * from memento entries or UUIDs.
     */
    private final Map<String, CalendarEntry> calendarEntries = new ConcurrentHashMap<>();
    /**
     * Created in init; persistEntry restarts it, so a burst of edits starts one push a second
     * after the last edit.
     */
    private Timer pushEntriesTimer;
    /**
     * Set by obtainCalendarFields; a null template means no field has that role, and the code
     * falls back to the default color, a duration-based or one-hour end, or no calendar entries at
     * all when the start is missing.
     */
    private FieldTemplate colorFieldTemplate = null;
    private FieldTemplate startEventTimeTemplate = null;
    private FieldTemplate endEventTimeTemplate = null;
    private FieldTemplate durationEventTimeTemplate = null;

    /**
     * Builds the view hidden, with one calendar source, the library skin and multiple selection;
     * it is shown only through setVisible.
     */
    public EntriesCalendarView() {
        calendarView = new CalendarView();
        calendarView.getStylesheets().add(getClass().getResource("/css/calendar.css").toExternalForm());
        calendarView.setShowSearchField(false);
        calendarView.setShowPrintButton(false);
        calendarView.setShowAddCalendarButton(false);
        calendarView.getCalendarSources().add(createCalendarSource());
        calendarView.setSkin(new LibraryCalendarSkin(calendarView));
        calendarView.setRequestedTime(LocalTime.now());
        calendarView.setVisible(false);
        calendarView.setSelectionMode(SelectionMode.MULTIPLE);
        calendarView.showAddCalendarButtonProperty().setValue(false);
        calendarView.setShowSourceTrayButton(false);

        selectedEntry.bind(Bindings.createObjectBinding(
                () -> calendarView.getSelections().size() > 0 ? ((CalendarEntry) calendarView.getSelections().iterator().next()).getMementoEntry() : null,
                calendarView.getSelections()));

        // Only CalendarEntry elements are mirrored; an entry leaving the view's selection is
        // removed from selectedEntries by its memento entry.
        calendarView.getSelections().addListener((SetChangeListener<Object>) c -> {
            if (c.wasAdded() && c.getElementAdded() instanceof CalendarEntry) {
                selectedEntries.add(((CalendarEntry)c.getElementAdded()).getMementoEntry());
            }
            if (c.wasRemoved() && c.getElementRemoved() instanceof CalendarEntry) {
                selectedEntries.remove(((CalendarEntry)c.getElementRemoved()).getMementoEntry());
            }
        });

        // A request for a CalendarEntry first makes it the only selected entry, so selectedEntry
        // and selectedEntries follow it.
        calendarView.addEventFilter(RequestEvent.REQUEST_ENTRY, event -> {
            if (event.getEntry() instanceof CalendarEntry) {
                calendarView.getSelections().clear();
                calendarView.getSelections().add(event.getEntry());
            }
        });

        // The page switcher is shown only while the view is wider than 400 pixels, and the binding
        // brings it back when the view grows past that.
        calendarView.showPageSwitcherProperty().bind(Bindings.createBooleanBinding(() -> calendarView.getWidth() > 400, calendarView.widthProperty()));
        calendarView.getWeekPage().getDetailedWeekView().setShowAllDayView(false);
    }

    private CalendarSource createCalendarSource() {
        return new CalendarSource(CommonStrings.getString("defaultCalendarSourceTitle"));
    }

    /**
     * Returns the first calendar of the view; addEvents and removeEvents put every calendar entry
     * into and out of this one calendar.
     */
    private Calendar getDefaultCalendar() {
        return calendarView.getCalendars().get(0);
    }

    private Stream<FieldTemplate> getDateTimeFieldStream(Map<String, FieldTemplate> fields) {
        return fields.values().stream().filter(f -> f.getController() instanceof DateTimeFieldController);
    }

    private Stream<FieldTemplate> getDoubleSupportFieldStream(Map<String, FieldTemplate> fields) {
        return fields.values().stream().filter(f -> f.getController() instanceof IFieldDoubleValue);
    }

    /**
     * When several fields match a role, the first one the map's values yield wins, so the choice
     * follows the map's iteration order.
     */
    private void obtainCalendarFields(Map<String, FieldTemplate> fields) {
        // With no START_EVENT field, the first date-time field of any role becomes the start; only
        // a library without any date-time field gets no start template.
        startEventTimeTemplate = getDateTimeFieldStream(fields)
                .filter(f -> f.getCalendarRole() == CalendarRoles.START_EVENT).findFirst()
                .orElse(getDateTimeFieldStream(fields).findFirst().orElse(null));

        // The end has no fallback: without an END_EVENT field the length comes from a duration
        // field or from the one-hour default in createCalendarEntry.
        endEventTimeTemplate = getDateTimeFieldStream(fields)
                .filter(f -> f.getCalendarRole() == CalendarRoles.END_EVENT).findFirst().orElse(null);

        // Any double-valued field with an hour, minute or time duration role qualifies;
        // getEndTimeFromDuration and changeEntryDurationField read its role to pick the unit.
        durationEventTimeTemplate = getDoubleSupportFieldStream(fields)
                .filter(f -> f.getCalendarRole() == CalendarRoles.DURATION_HOUR
                        || f.getCalendarRole() == CalendarRoles.DURATION_MIN
                        || f.getCalendarRole() == CalendarRoles.DURATION_TIME).findFirst().orElse(null);

        // Color comes from the first field flagged as entry color whose controller can report a
        // color.
        colorFieldTemplate = fields.values().stream()
                        .filter(f -> f.isEntryColor() && f.getController() instanceof IColoredField)
                .findFirst().orElse(null);
    }

    /**
     * Calendar item for one memento entry, titled with the entry's title and identified by its
     * UUID; listeners set up in the constructor turn moves and resizes into field writes. The
     * templates it writes through are read from the outer view when an event fires, but whether it
     * tracks an end field or a duration field is decided once, when it is built.
     */
    public class CalendarEntry extends Entry<String> {
        private final com.ixvara.mementofx.db.models.Entry mementoEntry;

        /**
         * start and end are the interval computed by createCalendarEntry, which may be wider than
         * the stored one.
         */
        public CalendarEntry(com.ixvara.mementofx.db.models.Entry mementoEntry, LocalDateTime start, LocalDateTime end) {
            super(mementoEntry.getTitle(), new Interval(start, end), mementoEntry.getUUID());
            this.mementoEntry = mementoEntry;

            // Date and time are separate properties, so a change to either writes the full start
            // date-time back to the start field and persists the entry.
            startDateProperty().addListener((observable, oldValue, newValue) ->
                    changeEntryTimeField(mementoEntry, getStartAsLocalDateTime(), startEventTimeTemplate));
            startTimeProperty().addListener((observable, oldValue, newValue) ->
                    changeEntryTimeField(mementoEntry, getStartAsLocalDateTime(), startEventTimeTemplate));

            // With an end field, end changes write getEndToStore rather than the on-screen end, so
            // an entry widened for display keeps its stored length when moved.
            if (endEventTimeTemplate != null) {
                EntryField endField = mementoEntry.getField(endEventTimeTemplate.getUuid());
                // For a stored end three minutes after start, shown widened to ten, shownLength is
                // 10 minutes and storedLength is 3 minutes.
                shownLength = Duration.between(start, end);
                storedLength = Duration.between(start, ((DateTimeFieldController) endField.getController()).getLocalDateTime(endField));
                endDateProperty().addListener((observable, oldValue, newValue) ->
                        changeEntryTimeField(mementoEntry, getEndToStore(), endEventTimeTemplate));
                endTimeProperty().addListener((observable, oldValue, newValue) ->
                        changeEntryTimeField(mementoEntry, getEndToStore(), endEventTimeTemplate));
            } else if (durationEventTimeTemplate != null) {
                // Only interval changes that alter the length write the duration; a plain move
                // leaves the stored value untouched.
                intervalProperty().addListener((observable, oldValue, newValue) -> {
                    // Compares lengths before and after; for a 30-minute entry moved an hour later
                    // both are 30 minutes and nothing is written.
                    if (!Duration.between(oldValue.getStartDateTime(), oldValue.getEndDateTime())
                            .equals(Duration.between(newValue.getStartDateTime(), newValue.getEndDateTime()))) {
                        changeEntryDurationField(mementoEntry, getDuration(), durationEventTimeTemplate);
                    }
                });
            }
        }

        /**
         * Set only in the end-field branch of the constructor; they stay null when the entry uses
         * a duration field or the default length.
         */
        private Duration shownLength;
        private Duration storedLength;

        // A move keeps the stored length, which may differ from the stretched length on screen.
        private LocalDateTime getEndToStore() {
            // With shownLength 10 and storedLength 3 minutes, a move keeps 10 minutes on screen,
            // so start plus 3 minutes is written; a resize to 30 minutes differs from shownLength,
            // so both become 30 and start plus 30 minutes is written.
            Duration current = Duration.between(getStartAsLocalDateTime(), getEndAsLocalDateTime());
            if (!current.equals(shownLength)) {
                shownLength = current;
                storedLength = current;
            }
            return getStartAsLocalDateTime().plus(storedLength);
        }

        /**
         * The color field is read on each call rather than cached; a missing color template or a
         * null color from the controller gives the default color.
         */
        public Color getColor() {
            Integer colorInt = null;
            if (colorFieldTemplate != null) {
                EntryField colorField = mementoEntry.getField(colorFieldTemplate.getUuid());
                colorInt = ((IColoredField)colorField.getController()).getColor(colorField);
            }
            return colorInt != null ? ColorUtils.colorFromInt(colorInt) : defaultEventColor;
        }

        @Nonnull
        public com.ixvara.mementofx.db.models.Entry getMementoEntry() {
            return mementoEntry;
        }

        //when drag entry to another place
        private void changeEntryTimeField(com.ixvara.mementofx.db.models.Entry mementoEntry,
                                          LocalDateTime dateTime, final FieldTemplate fieldTemplate) {
           // The date-time is stored in the system default zone by setDateTimeFieldValue, then
           // saved and announced through persistEntry.
           setDateTimeFieldValue(dateTime, mementoEntry, fieldTemplate);
           persistEntry(mementoEntry);
        }

        //when duration of event changed by drag
        private void changeEntryDurationField(com.ixvara.mementofx.db.models.Entry mementoEntry, Duration duration,
                                              FieldTemplate fieldTemplate) {
            // Only number and duration controllers are written; for any other double-valued
            // controller a length change is dropped, in line with isCanChangeEventDuration
            // refusing resizes for them.
            if (fieldTemplate.getController() instanceof NumberFieldController) {
                // Starts in minutes from whole seconds: a 90-minute span is 5400 seconds, giving
                // 90 for DURATION_MIN, 1.5 for DURATION_HOUR and 5400 for DURATION_TIME.
                double durationNumber = duration.getSeconds() / 60.0f;
                if (fieldTemplate.getCalendarRole() == CalendarRoles.DURATION_HOUR) {
                    durationNumber = durationNumber / 60.0;
                } else if (fieldTemplate.getCalendarRole() == CalendarRoles.DURATION_TIME) {
                    durationNumber = duration.getSeconds();
                }
                NumberFieldController numberFieldController = (NumberFieldController)fieldTemplate.getController();
                EntryField numberField = mementoEntry.getField(fieldTemplate.getUuid());
                // Writes and persists only when the value changes, so a resize back to the same
                // length saves nothing and starts no push.
                if (numberFieldController.getDoubleValue(numberField) != durationNumber) {
                    numberFieldController.setDoubleValue(numberField, durationNumber);
                    persistEntry(mementoEntry);
                }

            } else if (fieldTemplate.getController() instanceof DurationFieldController) {
                // Duration fields hold milliseconds: 90 minutes is stored as 5,400,000.
                double durationMs = duration.toMillis();
                DurationFieldController durationFieldController = (DurationFieldController)fieldTemplate.getController();
                EntryField durationField = mementoEntry.getField(fieldTemplate.getUuid());
                if (durationFieldController.getDoubleValue(durationField) != durationMs) {
                    // The content is set directly; the check above skips saving when the
                    // milliseconds already match.
                    durationField.getContent().setRealContent(durationMs);
                    persistEntry(mementoEntry);
                }
            }
        }

        /**
         * Shared save path for drag edits: stores the entry, posts a ChangeEntryEvent flagged to
         * refresh only the list, then restarts the push timer.
         */
        private void persistEntry(com.ixvara.mementofx.db.models.Entry mementoEntry) {
            mementoEntry.persist(); // Store to DB
            MementoApp.app.getEventBus().post(new ChangeEntryEvent(mementoEntry, false).setOnlyRefreshList(true)).now();
            // pushEntriesTimer is created in init before the list listener, and CalendarEntry
            // objects are only built through that listener, so the timer exists whenever this
            // runs.
            pushEntriesTimer.restart();
        }
    }

    /**
     * Wires this view to a library and its entries list and returns the calendar node; the push
     * timer and the list listener exist only from here on. Entries already in the list when this
     * runs are not added here, since only later list changes reach addEvents.
     */
    @Override
    public Node init(ObservableList<com.ixvara.mementofx.db.models.Entry> entries, LocalLibrary library, final LibraryAccessManager accessManager) {
        this.entries = entries;
        this.library = library;

        // A double click opens the editor when the user may edit, and true reports the request as
        // handled; any other request returns false.
        calendarView.setEntryDetailsCallback(param -> {

            if (UIUtils.isDoubleClickEvent(param.getInputEvent()) && accessManager.canEdit().get()) {
                MementoApp.app.openEditEntry(library, ((CalendarEntry)param.getEntry()).getMementoEntry());
                return true;
            }
            return false;
        });

        // Without editing rights nothing may change; with them, moves are always allowed, dragging
        // the start or end only when a changed length can be stored, and any other operation is
        // refused.
        calendarView.setEntryEditPolicy(param -> {
            if (!accessManager.canEdit().get()) {
                return false;
            }

            if (param.getEditOperation() == DateControl.EditOperation.MOVE) {
                return true;
            }
            return (param.getEditOperation() == DateControl.EditOperation.CHANGE_END ||
                    param.getEditOperation() == DateControl.EditOperation.CHANGE_START) && isCanChangeEventDuration();
        });

        // Restoring comes before the state listeners are attached, so the setters called while
        // restoring do not each save the state back; without a saved state the week page is shown.
        if (!restoreCalendarViewState()) {
            calendarView.showWeekPage();
        }
        setChangeStateListeners();

       // A one-shot timer: each restart in persistEntry postpones the push by a second.
       pushEntriesTimer = FxTimer.create(java.time.Duration.ofSeconds(1), ()->{
           new PushEntriesService(library).start();
       });

        // Within each change, removals are handled before additions, so a replaced entry with the
        // same UUID loses its old calendar item before the new one is built.
        this.entries.addListener((ListChangeListener<? super com.ixvara.mementofx.db.models.Entry>) c -> {
            while (c.next()) {
                if (c.wasRemoved()) {
                    removeEvents((List<? extends com.ixvara.mementofx.db.models.Entry>) c.getRemoved());
                }
                if (c.wasAdded()) {
                    addEvents((List<? extends com.ixvara.mementofx.db.models.Entry>) c.getAddedSubList());
                }
            }
        });

        // The factory returns null, so the calendar adds nothing itself; with create rights a new
        // memento entry is prepared and opened in the editor, and it reaches the calendar only if
        // it later appears in the entries list.
        calendarView.setEntryFactory(param -> {
            if (accessManager.canCreate().get()) {
                // createNewEntryByTime opens the editor for the new entry.
                createNewEntryByTime(param.getZonedDateTime().toLocalDateTime());
            }
            return null;
                });

        return calendarView;
    }

    /**
     * Batches the adds so the calendar updates once; entries for which createCalendarEntry yields
     * nothing, such as those without a start value, are neither shown nor indexed.
     */
    private void addEvents(List<? extends com.ixvara.mementofx.db.models.Entry> entries) {
        Calendar calendar = getDefaultCalendar();
        calendar.startBatchUpdates();
        entries.forEach(e -> {
            createCalendarEntry(e).ifPresent(ce -> {
                calendar.addEntry(ce);
                calendarEntries.put(e.getUUID(), ce);
            });
        });
        calendar.stopBatchUpdates();
    }

    private void removeEvents(List<? extends com.ixvara.mementofx.db.models.Entry> entries) {
        Calendar calendar = getDefaultCalendar();
        calendar.startBatchUpdates();
        // The stream is collected, so peek runs for each found item; UUIDs without a calendar item
        // yield null and are skipped.
        List<CalendarEntry> removedEvents = entries.stream().map(e -> calendarEntries.remove(e.getUUID()))
                .filter(Objects::nonNull)
                .peek(calendar::removeEntry)
                .collect(Collectors.toList());
        calendar.stopBatchUpdates();
        // Removing them from the selection also drops them from selectedEntries through the
        // selection listener.
        calendarView.getSelections().removeAll(removedEvents);
    }

    /**
     * Decides whether start or end drags are allowed: always with an end field, and with a
     * duration field only for the two controller kinds changeEntryDurationField can write.
     */
    private boolean isCanChangeEventDuration() {
        return (endEventTimeTemplate != null || (durationEventTimeTemplate != null &&
                (durationEventTimeTemplate.getController() instanceof NumberFieldController
                        || durationEventTimeTemplate.getController() instanceof DurationFieldController)));
    }

    /**
     * Turns a duration field value into an end time counted from startTime; a null value returns
     * null, which makes createCalendarEntry skip the entry.
     */
    private LocalDateTime getEndTimeFromDuration(EntryField field, LocalDateTime startTime) {
        Double value = ((IFieldDoubleValue)field.getTemplate().getController()).getDoubleValue(field);
        if (value == null) {
            return null;
        }
        CalendarRoles role = field.getTemplate().getCalendarRole();
        if (role == CalendarRoles.DURATION_HOUR) {
            // Fractions are kept to the second, so 1.5 hours yields a ninety-minute span; very
            // short spans are then widened by the minimum-length rule in createCalendarEntry.
            return startTime.plusSeconds(Math.round(value * 3600));
        } else if (role == CalendarRoles.DURATION_MIN) {
            // Minutes become rounded seconds: 2.5 gives startTime plus 150 seconds.
            return startTime.plusSeconds(Math.round(value * 60));
        }else if (role == CalendarRoles.DURATION_TIME) { //milliseconds or seconds
            // Drops any fraction; a DurationFieldController value is in milliseconds, so 5400000
            // becomes 5400 seconds, while other controllers are taken as seconds.
            long seconds = value.longValue();
            if (field.getController() instanceof DurationFieldController) {
                seconds = seconds / 1000;
            }
            return startTime.plusSeconds(seconds);
        }
        // Reached only for a role other than the three duration roles.
        return null;
    }

    /**
     * Spans shorter than this many minutes are widened to it when a calendar item is built.
     */
    private final static int MINIMUM_DURATION_MINUTES = 10;

    /**
     * Start comes from the start field, end from the end field, else from the duration field, else
     * one hour later; the result is empty when there is no start template, the start is null or no
     * end can be found.
     */
    private Optional<CalendarEntry> createCalendarEntry(com.ixvara.mementofx.db.models.Entry entry) {
        if (startEventTimeTemplate == null) {
            return Optional.empty();
        }
        EntryField startEventTimeField  = entry.getField(startEventTimeTemplate.getUuid());
        LocalDateTime startEventTime =
                ((DateTimeFieldController)startEventTimeField.getController()).getLocalDateTime(startEventTimeField);

        if (startEventTime == null) {
            return Optional.empty();
        }

        LocalDateTime endEventTime;
        if (endEventTimeTemplate != null) {
            EntryField endEventTimeField = entry.getField(endEventTimeTemplate.getUuid());
            endEventTime = ((DateTimeFieldController) endEventTimeField.getController()).getLocalDateTime(endEventTimeField);
        } else if (durationEventTimeTemplate != null) {
            endEventTime = getEndTimeFromDuration(entry.getField(durationEventTimeTemplate.getUuid()), startEventTime);
        } else {
            endEventTime = startEventTime.plusHours(1);
        }
        if (endEventTime == null) {
            return Optional.empty();
        }

        // toMinutes truncates, so 9 minutes 59 seconds counts as 9 and is widened to 10; an end
        // before the start gives a negative span and is widened the same way.
        if (Duration.between(startEventTime, endEventTime).toMinutes() < MINIMUM_DURATION_MINUTES) {
            endEventTime = startEventTime.plusMinutes(MINIMUM_DURATION_MINUTES);
        }

        return Optional.of(new CalendarEntry(entry, startEventTime, endEventTime));
    }

    /**
     * Should run before entries are added, since obtainCalendarFields supplies the templates
     * createCalendarEntry needs; the entry views installed here take their colors from
     * colorGetter.
     */
    @Override
    public void onSetupFields(Map<String, FieldTemplate> fields) {
        obtainCalendarFields(fields);

        calendarView.getDayPage().getAgendaView().setCellFactory(
                param -> new LibraryAgendaEntryCell(calendarView.getDayPage().getAgendaView(), colorGetter));
        calendarView.getWeekPage().getDetailedWeekView().getWeekView().setWeekDayViewFactory(
                param -> {
                    WeekDayView weekDayView = new WeekDayView();
                    weekDayView.setEntryViewFactory(dayEntry -> new LibraryDayEntryView(dayEntry, colorGetter.apply(dayEntry)));
                    return weekDayView;
                });
        calendarView.getDayPage().getDetailedDayView().getDayView().setEntryViewFactory(
                param -> new LibraryDayEntryView(param, colorGetter.apply(param))
        );
        calendarView.getMonthPage().getMonthView().setEntryViewFactory(
                param -> new LibraryMonthEntryView(param, colorGetter.apply(param))
        );
        calendarView.getYearPage().getMonthSheetView().setCellFactory(
                param ->  new MonthSheetView.BadgeDateCell(param.getView(), param.getDate()));

        // Year-page date clicks show one popover at a time: an attached earlier popover is hidden
        // before the new one is shown.
        calendarView.getYearPage().setDateDetailsCallback(param -> {
            maybeHidePopOvers();

            datePopOver = new LibraryDatePopOver(param.getDateControl(), param.getLocalDate(), colorGetter);
            datePopOver.show(param.getOwner(), param.getScreenX(), param.getScreenY());
            datePopOver.setAutoHide(true);
            return true;
        });
    }

    /**
     * Holds the last year-page popover; a detached one stays open when a new one appears.
     */
    private LibraryDatePopOver datePopOver = null;
    private void maybeHidePopOvers(){
        if (datePopOver != null && datePopOver.isShowing() && ! datePopOver.isDetached()) {
            datePopOver.hide();
        }
    }

    /**
     * A dragged copy takes the color of the entry it came from, so an entry keeps its color while
     * dragged; items of other kinds get the default color.
     */
    private final Function<com.calendarfx.model.Entry<?>, Color> colorGetter = entry -> {
        if (entry instanceof DraggedEntry) {
            Entry originalEntry = ((DraggedEntry) entry).getOriginalEntry();
            if (originalEntry instanceof CalendarEntry) {
                return ((CalendarEntry) originalEntry).getColor();
            }
        }
        if (entry instanceof CalendarEntry) {
            return ((CalendarEntry) entry).getColor();
        }
        return this.defaultEventColor;
    };

    /**
     * Translucent default with 0.9 opacity; colorGetter reads it only when called, so declaring it
     * after colorGetter leaves no null in use.
     */
    private final Color defaultEventColor = Color.color(0.47d, 0.75d, 0.29d, 0.9d);

    @Override
    public void onLoadEntries(ContextMenu contextMenu, ObservableSet<String> favorites, Map<String, FieldTemplate> fields,
                              ObservableList<EntryCommentModel3> comments) {

        // Right-clicking makes the clicked item the only selection before the menu opens, so menu
        // actions on the selection act on that entry.
        calendarView.setEntryContextMenuCallback(param -> {
            calendarView.getSelections().clear();
            calendarView.getSelections().add(param.getEntry());
            return contextMenu;
        });

        // The year page's month sheet gets no context menu.
        calendarView.getYearPage().getMonthSheetView().setContextMenu(null);
    }

    /**
     * Builds an empty entry with the library's fields, presets its start to the clicked time and
     * opens the editor; this method itself saves nothing.
     */
    private com.ixvara.mementofx.db.models.Entry createNewEntryByTime(LocalDateTime dateTime) {
        Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());
        com.ixvara.mementofx.db.models.Entry entry = com.ixvara.mementofx.db.models.Entry.createEmpty(fields, library.getUuid());
        if (startEventTimeTemplate != null) {
            setDateTimeFieldValue(dateTime, entry, startEventTimeTemplate);
        }
        MementoApp.app.openEditEntry(library, entry);
        return entry;
    }

    /**
     * The local date-time is taken in the system default zone and stored as a java.util.Date
     * through the controller.
     */
    private void setDateTimeFieldValue(LocalDateTime dateTime, com.ixvara.mementofx.db.models.Entry entry, FieldTemplate fieldTemplate) {
        EntryField field = entry.getField(fieldTemplate.getUuid());
        ((DateTimeFieldController)field.getController()).saveDateValue(field,
                java.util.Date.from(LocalDateTime.from(dateTime).atZone(ZoneId.systemDefault()).toInstant()));
    }

    @Override
    public void refresh() {}

    @Override
    public void refresh(com.ixvara.mementofx.db.models.Entry entry) {}

    /**
     * The index is ignored; the item is found by UUID, and an unknown UUID changes nothing.
     */
    @Override
    public void select(int index, String entryUUID) {
        CalendarEntry entry = calendarEntries.get(entryUUID);
        if (entry != null) {
            calendarView.select(entry);
        }
    }

    @Override
    public void selectAll() {}

    @Override
    public void clearSelection() {
        calendarView.clearSelection();
    }

    @Override
    public BooleanProperty visible() {
        return calendarView.visibleProperty();
    }

    @Override
    public ObservableList<com.ixvara.mementofx.db.models.Entry> getSelectedEntries() {
        return selectedEntries;
    }

    @Override
    public ReadOnlyObjectProperty<com.ixvara.mementofx.db.models.Entry> getSelectedEntry() {
        return selectedEntry;
    }

    @Override
    public void setVisible(boolean visible) {
        calendarView.setVisible(visible);
    }

    /**
     * Serialized with Gson into the library options; the page is kept by its class's simple name.
     */
    private static class CalendarViewState {
        private String selectedPage;
        private DayPage.DayPageLayout dayPageLayout;
        private DayViewBase.EarlyLateHoursStrategy dayEarlyLateHoursStrategy;
        private int dayLookAheadPeriodInDays;
        private int dayLookBackPeriodInDays;
        private int dayVisibleHours;
        private int weekPageNumberOfDays;
        private int weekVisibleHours;
        private DayViewBase.EarlyLateHoursStrategy weekEarlyLateHoursStrategy;
    }

    /**
     * Captures the current page and the day and week settings and commits them under one key per
     * library.
     */
    private void saveCalendarViewState() {
        CalendarViewState state = new CalendarViewState();
        state.selectedPage = calendarView.getSelectedPage().getClass().getSimpleName();
        state.dayPageLayout =  calendarView.getDayPage().getDayPageLayout();
        state.dayEarlyLateHoursStrategy = calendarView.getDayPage().getDetailedDayView().getEarlyLateHoursStrategy();
        state.dayVisibleHours = calendarView.getDayPage().getDetailedDayView().getVisibleHours();
        state.dayLookAheadPeriodInDays = calendarView.getDayPage().getAgendaView().getLookAheadPeriodInDays();
        state.dayLookBackPeriodInDays = calendarView.getDayPage().getAgendaView().getLookBackPeriodInDays();

        state.weekPageNumberOfDays = calendarView.getWeekPage().getDetailedWeekView().getNumberOfDays();
        state.weekVisibleHours = calendarView.getWeekPage().getDetailedWeekView().getVisibleHours();
        state.weekEarlyLateHoursStrategy = calendarView.getWeekPage().getDetailedWeekView().getEarlyLateHoursStrategy();

        Database.DB.libraryOptionsString(library.getUuid()).put("library_calendar_view_state", new Gson().toJson(state));
        Database.DB.commit();
    }

    /**
     * Returns false when no state was saved; a page name that matches neither the day, week nor
     * month page opens the year page.
     */
    private boolean restoreCalendarViewState() {
        String stateJson = Database.DB.libraryOptionsString(library.getUuid()).get("library_calendar_view_state");
        if (stateJson == null) {
            return false;
        }
        CalendarViewState state = new Gson().fromJson(stateJson, CalendarViewState.class);

        if (DayPage.class.getSimpleName().equals(state.selectedPage)) {
            calendarView.showDayPage();
        } else if (WeekPage.class.getSimpleName().equals(state.selectedPage)) {
            calendarView.showWeekPage();
        } else if (MonthPage.class.getSimpleName().equals(state.selectedPage)) {
            calendarView.showMonthPage();
        }   else {
            calendarView.showYearPage();
        }

        calendarView.getDayPage().setDayPageLayout(state.dayPageLayout);
        calendarView.getDayPage().getDetailedDayView().setVisibleHours(state.dayVisibleHours);
        calendarView.getDayPage().getDetailedDayView().setEarlyLateHoursStrategy(state.dayEarlyLateHoursStrategy);
        calendarView.getDayPage().getAgendaView().setLookAheadPeriodInDays(state.dayLookAheadPeriodInDays);
        calendarView.getDayPage().getAgendaView().setLookBackPeriodInDays(state.dayLookBackPeriodInDays);

        calendarView.getWeekPage().getDetailedWeekView().setNumberOfDays(state.weekPageNumberOfDays);
        calendarView.getWeekPage().getDetailedWeekView().setVisibleHours(state.weekVisibleHours);
        calendarView.getWeekPage().getDetailedWeekView().setEarlyLateHoursStrategy(state.weekEarlyLateHoursStrategy);

        return true;
    }

    /**
     * Any change to one of these nine properties rewrites the whole state and commits it.
     */
    private void setChangeStateListeners() {
        calendarView.selectedPageProperty().addListener((observable, oldValue, newValue) -> {
            saveCalendarViewState();
        });

        calendarView.getDayPage().dayPageLayoutProperty().addListener((observable, oldValue, newValue) -> {
            saveCalendarViewState();
        });

        calendarView.getDayPage().getDetailedDayView().visibleHoursProperty().addListener((observable, oldValue, newValue) -> {
            saveCalendarViewState();
        });

        calendarView.getDayPage().getDetailedDayView().earlyLateHoursStrategyProperty().addListener((observable, oldValue, newValue) -> {
            saveCalendarViewState();
        });

        calendarView.getDayPage().getAgendaView().lookAheadPeriodInDaysProperty().addListener((observable, oldValue, newValue) -> {
            saveCalendarViewState();
        });

        calendarView.getDayPage().getAgendaView().lookBackPeriodInDaysProperty().addListener((observable, oldValue, newValue) -> {
            saveCalendarViewState();
        });

        calendarView.getWeekPage().getDetailedWeekView().numberOfDaysProperty().addListener((observable, oldValue, newValue) -> {
            saveCalendarViewState();
        });

        calendarView.getWeekPage().getDetailedWeekView().visibleHoursProperty().addListener((observable, oldValue, newValue) -> {
            saveCalendarViewState();
        });

        calendarView.getWeekPage().getDetailedWeekView().earlyLateHoursStrategyProperty().addListener((observable, oldValue, newValue) -> {
            saveCalendarViewState();
        });
    }
}
