package com.ixvara.units;

import com.ixvara.resources.CommonStrings;

import java.util.Locale;

/**
 * Units of a duration field, smallest first: the order (ordinal) is what the accuracy ranges and
 * DateUtils.splitDurationByUnits rely on. Durations are stored in milliseconds.
 */
public enum TimeUnits {
    /**
     * A new unit must keep the ascending order of roundValue, e.g. DAY 86400000 = 24 * HOUR
     * 3600000.
     */
    MILLISECOND(1L, "SSS"),
    SECOND(1000L, "ss"),
    MINUTE(60000L, "mm"),
    HOUR(3600000L, "HH"),
    /**
     * DurationFormatUtils pads to the number of letters, so "SSS" shows 5 ms as "005" while "d"
     * leaves days unpadded.
     */
    DAY(86400000L, "d");

    private final long roundValue;
    private final String formatSymbol;

    TimeUnits(long roundValue, String formatSymbol) {
        this.roundValue = roundValue;
        this.formatSymbol = formatSymbol;
    }

    /**
     * Milliseconds in one of this unit.
     */
    public long getRoundValue() {
        return roundValue;
    }

    /**
     * This unit's part of a DurationFormatUtils pattern, e.g. "HH" for hours.
     */
    public String getFormatSymbol() {
        return formatSymbol;
    }

    /**
     * The count with the unit's word, e.g. "5 minutes", from the plural string
     * "duration_" + unit in lower case (duration_minute.one / duration_minute.other).
     */
    public String formatLong(int value) {
        // Locale.ROOT keeps lower-casing independent of the default locale; under Turkish rules
        // "MILLISECOND" would gain dotless i's.
        return CommonStrings.getPlural("duration_" + name().toLowerCase(Locale.ROOT), value);
    }
}
