package com.ixvara.mementofx.calendar;

/**
 * Six constants, NONE through DURATION_TIME, with no fields or behaviour of their own.
 */
public enum CalendarRoles {
    NONE,
    START_EVENT,
    END_EVENT,
    DURATION_MIN,
    DURATION_HOUR,
    DURATION_TIME;
}
