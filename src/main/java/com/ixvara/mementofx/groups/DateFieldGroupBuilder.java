/*
 * Turns a date field's value into a group label for grouped lists and a group start date for chart
 * axes. Both extractors parse the option through DateGroupType.fromCode. Both read the date from
 * the field's date controller and convert it to a LocalDate in the system time zone. formatGroup
 * builds the label and getGroupStart the first day. getGroupTypes decides which options the
 * ChoiceBox offers, and subclasses can widen it.
 */
package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.IsoFields;
import java.time.temporal.WeekFields;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

/**
 * Groups a date field by year, quarter, month or week. Option codes are the lower-case names of
 * DateGroupType; "none", or no option, groups by the exact value.
 */
public class DateFieldGroupBuilder implements IFieldGroupEnumeratedBuilder {

    /**
     * DAY is not offered by this class. When it is used, getGroupStart keeps the day itself and
     * formatGroup prints it in medium style without a time.
     */
    public enum DateGroupType {
        NONE, YEAR, QUARTER, MONTH, WEEK, DAY;

        /**
         * Lower-cased constant name, e.g. QUARTER gives "quarter"; fromCode depends on this to map
         * back.
         */
        public String getCode() {
            return name().toLowerCase();
        }

        /**
         * Null, empty and unknown codes all mean NONE.
         */
        public static DateGroupType fromCode(String code) {
            return Arrays.stream(values()).filter(t -> t.getCode().equals(code)).findFirst().orElse(NONE);
        }
    }

    /**
     * NONE comes first so the option list starts with "none", as IFieldGroupEnumeratedBuilder
     * requires.
     */
    protected List<DateGroupType> getGroupTypes() {
        return Arrays.asList(DateGroupType.NONE, DateGroupType.YEAR, DateGroupType.QUARTER, DateGroupType.MONTH, DateGroupType.WEEK);
    }

    @Override
    public List<String> getGroupTypesWithEmpty() {
        return getGroupTypes().stream().map(DateGroupType::getCode).collect(Collectors.toList());
    }

    @Override
    public StringConverter<String> createGroupTypesStringConverter() {
        // Labels come from the key "group.date." plus the code, e.g. "group.date.month". Unknown
        // codes map to NONE and get the "none" label.
        return TextUtils.creteStringConverter(code -> DateGroupType.fromCode(code) == DateGroupType.NONE ?
                CommonStrings.getString("none") : CommonStrings.getString("group.date." + code));
    }

    @Override
    public Function<EntryField, String> createGroupValueExtractor(FieldTemplate template, String groupOption) {
        DateGroupType type = DateGroupType.fromCode(groupOption);
        // With no grouping, the field's plain string value is the group, time included.
        if (type == DateGroupType.NONE) {
            return EntryField::getStringValue;
        }
        return field -> {
            Date date = getDate(field);
            // A field without a date falls into the null group.
            return date != null ? formatGroup(type, date) : null;
        };
    }

    /**
     * The first day of the group, at local midnight; for NONE the value itself.
     */
    @Override
    public Function<EntryField, Object> createGroupRawValueExtractor(FieldTemplate template, String groupOption) {
        DateGroupType type = DateGroupType.fromCode(groupOption);
        return field -> {
            Date date = getDate(field);
            // Null dates stay null, and NONE passes the date on unchanged with its time.
            if (date == null || type == DateGroupType.NONE) {
                return date;
            }
            // The start day at local midnight, e.g. MONTH turns day 17 of a month into day 1 of
            // the same month.
            return Date.from(getGroupStart(type, toLocalDate(date)).atStartOfDay(ZoneId.systemDefault()).toInstant());
        };
    }

    @Override
    public Node createGroupOptionNode(String groupOption, Consumer<String> onChange) {
        ChoiceBox<String> choiceBox = new ChoiceBox<>(FXCollections.observableArrayList(getGroupTypesWithEmpty()));
        choiceBox.setConverter(createGroupTypesStringConverter());
        // An unknown or null option selects "none".
        choiceBox.getSelectionModel().select(DateGroupType.fromCode(groupOption).getCode());
        // The listener is added after the first select, so setting the starting value does not
        // call onChange.
        choiceBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onChange.accept(newValue));
        return choiceBox;
    }

    private Date getDate(EntryField field) {
        // Expects the field's controller to be a date controller, or the cast fails.
        return ((DateBaseFieldController<?>) field.getController()).getDateValue(field);
    }

    private LocalDate toLocalDate(Date date) {
        // Uses the system time zone, so group edges follow the local calendar.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private LocalDate getGroupStart(DateGroupType type, LocalDate date) {
        switch (type) {
            case YEAR:
                return date.withDayOfYear(1);
            case QUARTER:
                // IsoFields quarters start in January, April, July and October.
                return date.with(IsoFields.DAY_OF_QUARTER, 1);
            case MONTH:
                return date.withDayOfMonth(1);
            case WEEK:
                // The week's first day depends on the default locale, e.g. Sunday for the US
                // locale and Monday for many European ones.
                return date.with(WeekFields.of(Locale.getDefault()).dayOfWeek(), 1);
            default:
                return date;
        }
    }

    private String formatGroup(DateGroupType type, Date date) {
        LocalDate localDate = toLocalDate(date);
        switch (type) {
            case YEAR:
                return String.valueOf(localDate.getYear());
            case QUARTER:
                // The year, then "Q" and the quarter number, e.g. a day in August gives Q3.
                return localDate.getYear() + " Q" + localDate.get(IsoFields.QUARTER_OF_YEAR);
            case MONTH:
                // Stand-alone full month name and four-digit year in the default locale. The Date
                // is formatted directly, in the default time zone like toLocalDate.
                return new SimpleDateFormat("LLLL yyyy").format(date);
            case WEEK:
                // A week reads as its first and last day, e.g. "3/4/24 - 3/10/24".
                LocalDate start = getGroupStart(type, localDate);
                // Short dates in the default locale. The end is start plus 6 days, giving a
                // seven-day span that includes both ends.
                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
                return format.format(Date.from(start.atStartOfDay(ZoneId.systemDefault()).toInstant())) + " - " +
                        format.format(Date.from(start.plusDays(6).atStartOfDay(ZoneId.systemDefault()).toInstant()));
            default:
                // Reached by DAY, and by NONE if it ever got here: a medium-style date that drops
                // the time.
                return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        }
    }
}
