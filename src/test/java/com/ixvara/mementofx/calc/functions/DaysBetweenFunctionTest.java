/*
 * Checks the daysbetween calc function through a whole entry. Each CSV row gives two local
 * date-times, which are saved into two date-time fields, and entry.calc then evaluates the Days
 * field's expression as an int. setUp sets the default time zone before the app starts, so the
 * conversions to Date below take place in a zone with a daylight saving change.
 */
package com.ixvara.mementofx.calc.functions;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.DateBaseFieldController;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DaysBetweenFunctionTest {

    @BeforeAll
    static void setUp() throws Exception {
        // A zone with daylight saving: its change day is 23 hours long.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        MementoTestSupport.start(false);
    }

    /**
     * Days are counted on the calendar: two hours across midnight make a day, and so does the
     * short day of the clock change.
     */
    @ParameterizedTest
    @CsvSource({
            "2024-03-01T10:00, 2024-03-11T10:00, 10",
            "2024-03-11T10:00, 2024-03-01T10:00, -10",
            "2024-03-11T23:00, 2024-03-12T01:00, 1",
            "2024-03-31T00:00, 2024-04-01T00:00, 1",
    })
    void calcFieldComputesDaysBetweenTwoDates(LocalDateTime start, LocalDateTime end, String days) {
        // The template library "lib" is never persisted; the entry is built straight from these
        // three templates.
        FieldTemplate from = MementoTestSupport.template("lib", "Start", "ft_date_time", 0);
        FieldTemplate to = MementoTestSupport.template("lib", "End", "ft_date_time", 1);
        FieldTemplate calc = MementoTestSupport.template("lib", "Days", "ft_calc", 2);
        // RESULT_TYPE_INT makes the result read back as a whole-number string such as 10 or -10,
        // which is compared as text with the CSV's days column.
        calc.getContent().setStringContent(ModelUtils.gson.toJson(new CalcOptions()
                .setExpression("daysbetween(#{start}, #{end})").setResultType(CalcOptions.RESULT_TYPE_INT)));
        Entry entry = Entry.createEmpty(Arrays.asList(from, to, calc), "lib");
        // Both fields are ft_date_time, so the controller of the first one saves the value of each
        // field, found in the entry by its uuid.
        DateBaseFieldController<?> dates = (DateBaseFieldController<?>) from.getController();
        // The atZone call uses the Europe/Berlin zone set in setUp. In the last row,
        // 2024-03-31T00:00 and 2024-04-01T00:00 are only 23 hours apart because clocks go forward
        // on March 31, yet the expected count is still 1.
        dates.saveDateValue(entry.getField(from.getUuid()), Date.from(start.atZone(ZoneId.systemDefault()).toInstant()));
        dates.saveDateValue(entry.getField(to.getUuid()), Date.from(end.atZone(ZoneId.systemDefault()).toInstant()));

        // calc runs only after both dates are saved, so the expression reads them.
        entry.calc();

        assertEquals(days, entry.getField(calc.getUuid()).getStringValue());
    }
}
