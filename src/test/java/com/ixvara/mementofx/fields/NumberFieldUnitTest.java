/*
 * Checks how a real-number field formats its value with a unit, and how unit choices are titled.
 * Each parameter row writes the unit, the custom unit text and the group separator flag into the
 * template's JSON options, then stores a number in a fresh field and compares the field's string
 * value.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.units.UnitMeasureStringConverter;
import com.ixvara.units.NumberUnits;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NumberFieldUnitTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(false);
    }

    /**
     * An empty CSV cell reads as null. So the last row hands NumberUnits.getSafe a null unit, and
     * every row except CUSTOM passes null custom text. With grouping on, 1234567 is shown in
     * groups of three as 1 234 567.
     */
    @ParameterizedTest
    @CsvSource({
            "KILOGRAM, 12.5,    ,    false, 12.5 kg",
            "KILOBYTE, 3,       ,    false, 3 kB",
            "CUSTOM,   3,       pcs, false, 3 pcs",
            ",         1234567, ,    true,  1 234 567",
    })
    void realFieldShowsItsValueWithItsUnit(String unit, double value, String customUnit, boolean grouping, String expected) {
        FieldTemplate weight = MementoTestSupport.template("lib", "Weight", "ft_real", 0);
        RealFieldController controller = (RealFieldController) weight.getController();
        // The unit as the field's unit property saves it.
        controller.saveJsonOptions(weight, controller.getNumberJsonOptions(weight)
                .setUnit(NumberUnits.getSafe(unit)).setCustomUnit(customUnit).setGroupSeparator(grouping));
        EntryField field = EntryField.createDefault(weight);
        // The options are saved before the field is created and its value set, so formatting uses
        // the new unit.
        controller.setDoubleValue(field, value);

        assertEquals(expected, field.getStringValue());
    }

    @Test
    void unitChoiceShowsCategoryAndUnitTitles() {
        UnitMeasureStringConverter converter = new UnitMeasureStringConverter();
        assertEquals("Mass : Kilogram", converter.toString(NumberUnits.KILOGRAM));
        // A null unit is titled None, not given empty text.
        assertEquals("None", converter.toString(null));
    }
}
