package com.ixvara.units;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;
import javax.measure.unit.UnitFormat;

/**
 * Units a number field can carry. Field options store the constant name, so names must stay
 * stable. The unit is shown through javax.measure formatting ("12.5 kg"); CUSTOM has no unit of
 * its own, its text is kept in the field options instead. Titles come from the strings
 * "uom_category_" + category and "uom_" + unit, both lower case.
 */
public enum NumberUnits {
    /**
     * Constant names are what field options store: renaming or removing one makes getSafe return
     * null for stored fields.
     */
    MILLIMETER(Category.LENGTH, SI.MILLIMETER),
    CENTIMETER(Category.LENGTH, SI.CENTIMETER),
    METER(Category.LENGTH, SI.METER),
    KILOMETER(Category.LENGTH, SI.KILOMETER),
    INCH(Category.LENGTH, NonSI.INCH),
    FOOT(Category.LENGTH, NonSI.FOOT),
    YARD(Category.LENGTH, NonSI.YARD),
    MILE(Category.LENGTH, NonSI.MILE),
    NAUTICAL_MILE(Category.LENGTH, NonSI.NAUTICAL_MILE),

    SQUARE_METER(Category.AREA, SI.SQUARE_METRE),
    ARE(Category.AREA, NonSI.ARE),
    HECTARE(Category.AREA, NonSI.HECTARE),

    LITER(Category.VOLUME, NonSI.LITER),
    CUBIC_METER(Category.VOLUME, SI.CUBIC_METRE),
    GALLON_US(Category.VOLUME, NonSI.GALLON_LIQUID_US),
    GALLON_UK(Category.VOLUME, NonSI.GALLON_UK),
    OUNCE_LIQUID_US(Category.VOLUME, NonSI.OUNCE_LIQUID_US),

    GRAM(Category.MASS, SI.GRAM),
    KILOGRAM(Category.MASS, SI.KILOGRAM),
    METRIC_TON(Category.MASS, NonSI.METRIC_TON),
    OUNCE(Category.MASS, NonSI.OUNCE),
    POUND(Category.MASS, NonSI.POUND),

    CELSIUS(Category.TEMPERATURE, SI.CELSIUS),
    FAHRENHEIT(Category.TEMPERATURE, NonSI.FAHRENHEIT),
    KELVIN(Category.TEMPERATURE, SI.KELVIN),

    SECOND(Category.TIME, SI.SECOND),
    MINUTE(Category.TIME, NonSI.MINUTE),
    HOUR(Category.TIME, NonSI.HOUR),
    DAY(Category.TIME, NonSI.DAY),
    WEEK(Category.TIME, NonSI.WEEK),
    YEAR(Category.TIME, NonSI.YEAR),

    METERS_PER_SECOND(Category.SPEED, SI.METERS_PER_SECOND),
    KILOMETERS_PER_HOUR(Category.SPEED, NonSI.KILOMETERS_PER_HOUR),
    MILES_PER_HOUR(Category.SPEED, NonSI.MILES_PER_HOUR),
    KNOT(Category.SPEED, NonSI.KNOT),

    BIT(Category.DATA, SI.BIT),
    BYTE(Category.DATA, NonSI.BYTE),
    /**
     * Decimal multiples: a kilobyte here is 1000 bytes, not 1024, and a gigabyte 1000000000.
     */
    KILOBYTE(Category.DATA, NonSI.BYTE.times(1000)),
    MEGABYTE(Category.DATA, NonSI.BYTE.times(1000000)),
    GIGABYTE(Category.DATA, NonSI.BYTE.times(1000000000L)),

    JOULE(Category.ENERGY, SI.JOULE),
    /**
     * These multiples get no label in the static block, unlike the byte multiples.
     */
    KILOJOULE(Category.ENERGY, SI.JOULE.times(1000)),
    WATT(Category.POWER, SI.WATT),
    KILOWATT(Category.POWER, SI.WATT.times(1000)),
    HORSEPOWER(Category.POWER, NonSI.HORSEPOWER),

    PASCAL(Category.PRESSURE, SI.PASCAL),
    BAR(Category.PRESSURE, NonSI.BAR),
    ATMOSPHERE(Category.PRESSURE, NonSI.ATMOSPHERE),
    MILLIMETER_OF_MERCURY(Category.PRESSURE, NonSI.MILLIMETER_OF_MERCURY),

    DEGREE_ANGLE(Category.ANGLE, NonSI.DEGREE_ANGLE),
    RADIAN(Category.ANGLE, SI.RADIAN),

    PERCENT(Category.OTHER, NonSI.PERCENT),
    /**
     * No unit: callers must check getUnit for null before formatting.
     */
    CUSTOM(Category.OTHER, null);

    public enum Category {
        LENGTH, AREA, VOLUME, MASS, TEMPERATURE, TIME, SPEED, DATA, ENERGY, POWER, PRESSURE, ANGLE, OTHER
    }

    static {
        // Without labels these multiples of the byte would print as "bit*8000" and so on.
        UnitFormat.getInstance().label(KILOBYTE.unit, "kB");
        // The static block runs after every constant is built, so the units exist here. The labels
        // go into the shared default UnitFormat and apply wherever it formats.
        UnitFormat.getInstance().label(MEGABYTE.unit, "MB");
        UnitFormat.getInstance().label(GIGABYTE.unit, "GB");
    }

    private final Category category;
    /**
     * A wildcard, as the constants carry units of different quantities.
     */
    private final Unit<?> unit;

    NumberUnits(Category category, Unit<?> unit) {
        this.category = category;
        this.unit = unit;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * The measure unit; null for CUSTOM.
     */
    public Unit<?> getUnit() {
        return unit;
    }

    /**
     * The unit stored under this name, or null for a missing or unknown name.
     */
    public static NumberUnits getSafe(String name) {
        // Unlike valueOf, which throws on null or an unknown name. The match is exact and
        // case-sensitive, so "meter" gives null.
        if (name != null) {
            for (NumberUnits u : values()) {
                if (u.name().equals(name)) {
                    return u;
                }
            }
        }
        return null;
    }
}
