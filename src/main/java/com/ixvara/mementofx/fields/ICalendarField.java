/*
 * Field types list the calendar roles they support; end-event roles are that list in the same
 * order without START_EVENT.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calendar.CalendarRoles;

import java.util.List;
import java.util.stream.Collectors;

public interface ICalendarField {
    List<CalendarRoles> getSupportCalendarRoles();

    default List<CalendarRoles> getEndEventSupportCalendarRoles() {
        return getSupportCalendarRoles().stream().filter(r-> r != CalendarRoles.START_EVENT).collect(Collectors.toList());
    }
}
