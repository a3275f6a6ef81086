/*
 * Builds the editor for a date filter, saves it as a rule, and tests fields against that rule. The
 * rule holds a period ordinal and up to two ISO dates. createFilterOption shows a period choice
 * and two date pickers whose visibility follows the chosen period. saveRule reads them back by the
 * ids "condition", "date" and "date2" and stores the selected index as the ordinal. test handles
 * EMPTY and NOT_EMPTY first; otherwise it turns the field's date into a local day and compares it
 * with periods counted from today or with the stored dates.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DatePicker;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

/**
 * Filters a date or date-time field by a period relative to today, by a fixed date or range, or by
 * emptiness. Periods are whole days on the local calendar; weeks start on the locale's first day.
 */
public class DateFieldFilter implements IFieldFilter<DateFieldFilter.DateFieldFilterRule> {

    /**
     * Rules store the ordinal, so new periods go before the ones whose stored number is migrated
     * (see DatabaseMigrations) or at the end.
     */
    public enum PeriodType {
        TODAY("filter.period.today"),
        YESTERDAY("filter.period.yesterday"),
        TOMORROW("filter.period.tomorrow"),
        THIS_WEEK("filter.period.this_week"),
        LAST_WEEK("filter.period.last_week"),
        NEXT_WEEK("filter.period.next_week"),
        THIS_MONTH("filter.period.this_month"),
        LAST_MONTH("filter.period.last_month"),
        NEXT_MONTH("filter.period.next_month"),
        THIS_YEAR("filter.period.this_year"),
        LAST_YEAR("filter.period.last_year"),
        NEXT_YEAR("filter.period.next_year"),
        BEFORE("filter.period.before"),
        AFTER("filter.period.after"),
        BETWEEN("filter.between"),
        EMPTY("filter.empty"),
        NOT_EMPTY("filter.not_empty");

        /**
         * A key into CommonStrings, looked up each time getTitle is called.
         */
        private final String titleCode;

        PeriodType(String titleCode) {
            this.titleCode = titleCode;
        }

        public String getTitle() {
            return CommonStrings.getString(titleCode);
        }

        /**
         * These are the periods whose description adds the stored dates.
         */
        private boolean isWithDate() {
            return this == BEFORE || this == AFTER || this == BETWEEN;
        }
    }

    @Override
    public Node createFilterOption(DateFieldFilterRule rule, FieldTemplate template) {
        // The items are values() in ordinal order, so the selected index equals the ordinal, and
        // saveRule depends on that.
        final ChoiceBox<PeriodType> choiceBox = new ChoiceBox<>(FXCollections.observableArrayList(Arrays.asList(PeriodType.values())));
        choiceBox.setConverter(TextUtils.creteStringConverter(PeriodType::getTitle));
        // The period comes from getPeriodType, so a stored number outside the range shows as
        // TODAY.
        choiceBox.getSelectionModel().select(rule.getPeriodType());
        choiceBox.setId("condition");
        choiceBox.setPrefWidth(-1);
        choiceBox.setMaxWidth(Double.MAX_VALUE);

        // A picker starts empty when no date is stored.
        final DatePicker datePicker = new DatePicker(rule.getDate(rule.date));
        datePicker.setId("date");
        // The first date is used by BEFORE, AFTER and BETWEEN, the second by BETWEEN only.
        datePicker.visibleProperty().bind(choiceBox.getSelectionModel().selectedItemProperty().isEqualTo(PeriodType.BEFORE)
                .or(choiceBox.getSelectionModel().selectedItemProperty().isEqualTo(PeriodType.AFTER))
                .or(choiceBox.getSelectionModel().selectedItemProperty().isEqualTo(PeriodType.BETWEEN)));
        // Managed follows visible, so a hidden picker takes no room in the VBox.
        datePicker.managedProperty().bind(datePicker.visibleProperty());

        final DatePicker datePicker2 = new DatePicker(rule.getDate(rule.date2));
        datePicker2.setId("date2");
        datePicker2.visibleProperty().bind(choiceBox.getSelectionModel().selectedItemProperty().isEqualTo(PeriodType.BETWEEN));
        datePicker2.managedProperty().bind(datePicker2.visibleProperty());

        return new VBox(5, choiceBox, datePicker, datePicker2);
    }

    @Override
    public DateFieldFilterRule saveRule(Node filterOptionNode) {
        final DateFieldFilterRule rule = createDefaultRules();
        // This is -1 when nothing is selected; getPeriodType then reads the rule as TODAY.
        rule.type = ((ChoiceBox)filterOptionNode.lookup("#condition")).getSelectionModel().getSelectedIndex();
        // Both dates are saved whatever the period, even from hidden pickers; periods that don't
        // use them ignore them.
        rule.date = toText(((DatePicker)filterOptionNode.lookup("#date")).getValue());
        rule.date2 = toText(((DatePicker)filterOptionNode.lookup("#date2")).getValue());
        return rule;
    }

    private static String toText(LocalDate date) {
        // LocalDate.toString gives the ISO form that getDate parses back; an empty picker stores
        // null.
        return date != null ? date.toString() : null;
    }

    @Override
    public DateFieldFilterRule createDefaultRules() {
        return new DateFieldFilterRule();
    }

    public static class DateFieldFilterRule implements IFilterRules {
        /**
         * The PeriodType ordinal.
         */
        @SerializedName("t")
        private int type = PeriodType.TODAY.ordinal();

        /**
         * Dates as ISO text, e.g. "2024-03-15", so they mean the same day in any time zone.
         */
        @SerializedName("d")
        private String date;

        /**
         * The second end of BETWEEN, stored in the same ISO form as date.
         */
        @SerializedName("d2")
        private String date2;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * An unknown stored number reads as TODAY.
         */
        private PeriodType getPeriodType() {
            return type >= 0 && type < PeriodType.values().length ? PeriodType.values()[type] : PeriodType.TODAY;
        }

        private LocalDate getDate(String text) {
            // Null or empty text gives no date; text that is not ISO throws from LocalDate.parse.
            return StringUtils.isEmpty(text) ? null : LocalDate.parse(text);
        }

        @Override
        public boolean test(EntryField field) {
            PeriodType period = getPeriodType();
            if (period == PeriodType.EMPTY) {
                return field.isEmptyValue();
            } else if (period == PeriodType.NOT_EMPTY) {
                return !field.isEmptyValue();
            }

            Date value = ((DateBaseFieldController<?>) field.getTemplate().getController()).getDateValue(field);
            // A field with no date value matches no period or date condition.
            if (value == null) return false;
            // Time of day is dropped in the system zone, so a date-time value counts on the local
            // calendar day it falls on.
            LocalDate day = value.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

            LocalDate today = LocalDate.now();
            // Day-of-week value 1 under the locale's WeekFields is the locale's first day, on or
            // before today; with a Monday-first locale and today a Wednesday, weekStart is the
            // Monday two days earlier.
            LocalDate weekStart = today.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1);
            LocalDate monthStart = today.withDayOfMonth(1);
            LocalDate yearStart = today.withDayOfYear(1);

            // Periods relative to today are half-open ranges from the start of a week, month or
            // year to the start of the next. This avoids month lengths: with today in March,
            // LAST_MONTH runs from February 1 up to, not including, March 1.
            switch (period) {
                case TODAY: return day.equals(today);
                case YESTERDAY: return day.equals(today.minusDays(1));
                case TOMORROW: return day.equals(today.plusDays(1));
                case THIS_WEEK: return isIn(day, weekStart, weekStart.plusWeeks(1));
                case LAST_WEEK: return isIn(day, weekStart.minusWeeks(1), weekStart);
                case NEXT_WEEK: return isIn(day, weekStart.plusWeeks(1), weekStart.plusWeeks(2));
                case THIS_MONTH: return isIn(day, monthStart, monthStart.plusMonths(1));
                case LAST_MONTH: return isIn(day, monthStart.minusMonths(1), monthStart);
                case NEXT_MONTH: return isIn(day, monthStart.plusMonths(1), monthStart.plusMonths(2));
                case THIS_YEAR: return isIn(day, yearStart, yearStart.plusYears(1));
                case LAST_YEAR: return isIn(day, yearStart.minusYears(1), yearStart);
                case NEXT_YEAR: return isIn(day, yearStart.plusYears(1), yearStart.plusYears(2));
            }

            // A missing date makes BEFORE, AFTER and BETWEEN pass nothing.
            LocalDate from = getDate(date);
            if (from == null) return false;
            switch (period) {
                // BEFORE and AFTER are strict, so the chosen day itself passes neither.
                case BEFORE: return day.isBefore(from);
                case AFTER: return day.isAfter(from);
                case BETWEEN:
                    // Both ends are included.
                    LocalDate to = getDate(date2);
                    // A missing second date passes nothing; if the second date is earlier than the
                    // first, no day passes.
                    return to != null && !day.isBefore(from) && !day.isAfter(to);
            }
            return false;
        }

        /**
         * From is included, to is not.
         */
        private static boolean isIn(LocalDate day, LocalDate from, LocalDate to) {
            // With from Monday and to the next Monday, every day Monday through Sunday passes and
            // the next Monday fails.
            return !day.isBefore(from) && day.isBefore(to);
        }

        public String description(FieldTemplate template) {
            PeriodType period = getPeriodType();
            String desc = period.getTitle();
            if (period.isWithDate()) {
                // The medium localized style follows the default locale, so the description reads
                // the way dates are written there.
                DateTimeFormatter format = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);
                LocalDate from = getDate(date);
                // A missing date leaves the title followed only by a space.
                desc += " " + (from != null ? format.format(from) : "");
                if (period == PeriodType.BETWEEN) {
                    LocalDate to = getDate(date2);
                    // BETWEEN joins its two dates with " & "; a missing second date leaves that
                    // side blank.
                    desc += " & " + (to != null ? format.format(to) : "");
                }
            }
            return desc;
        }
    }
}
