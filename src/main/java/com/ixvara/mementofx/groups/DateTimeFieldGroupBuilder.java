package com.ixvara.mementofx.groups;

import java.util.Arrays;
import java.util.List;

/**
 * Groups a date and time field like a date field, and also by day, which drops the time.
 */
public class DateTimeFieldGroupBuilder extends DateFieldGroupBuilder {

    @Override
    protected List<DateGroupType> getGroupTypes() {
        // DAY is added here, so date and time values can be grouped by calendar day in the system
        // zone.
        return Arrays.asList(DateGroupType.NONE, DateGroupType.YEAR, DateGroupType.QUARTER, DateGroupType.MONTH, DateGroupType.WEEK, DateGroupType.DAY);
    }
}
