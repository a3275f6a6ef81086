/*
 * Subclasses MonthSheetView.SimpleDateCell, passing the sheet view and date straight to its
 * constructor and adding no behaviour.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.view.MonthSheetView;

import java.time.LocalDate;

public class LibrarySimpleDateCell extends MonthSheetView.SimpleDateCell {

    public LibrarySimpleDateCell(MonthSheetView monthSheetView, LocalDate date) {
        super(monthSheetView, date);
    }
}
