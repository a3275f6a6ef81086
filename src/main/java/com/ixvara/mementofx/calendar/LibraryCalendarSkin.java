/*
 * Adjusts the CalendarFX calendar view skin after the superclass builds it. It re-splits the
 * toolbar columns and adds a drop-down page menu beside the segmented day/week/month/year
 * switcher. The drop-down is visible exactly when the switcher is hidden, and the pair share the
 * right-hand toolbar column.
 */
package com.ixvara.mementofx.calendar;

import com.calendarfx.view.CalendarView;
import com.calendarfx.view.Messages;
import com.ixvara.resources.CommonStrings;

import impl.com.calendarfx.view.CalendarViewSkin;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.controlsfx.control.SegmentedButton;

public class LibraryCalendarSkin extends CalendarViewSkin {

    public LibraryCalendarSkin(CalendarView view)
    {
        super(view);
        // Relies on the superclass scene graph containing a GridPane with id toolbar and at least
        // three column constraints. Otherwise lookup yields null or get throws.
        GridPane toolbar = (GridPane)getNode().lookup("#toolbar");
        // The percentages 35, 5 and 60 add up to 100.
        toolbar.getColumnConstraints().get(0).setPercentWidth(35);
        toolbar.getColumnConstraints().get(1).setPercentWidth(5);
        toolbar.getColumnConstraints().get(2).setPercentWidth(60);

        SegmentedButton pageSwitcher = (SegmentedButton)getNode().lookup("#switcher");
        // Binding managed to visible makes the switcher take no layout space while hidden.
        pageSwitcher.managedProperty().bind(pageSwitcher.visibleProperty());
        ((Pane)pageSwitcher.getParent()).getChildren().remove(pageSwitcher);

        // Each item calls the matching page method on the view. Their labels come from
        // CalendarFX's own message keys, while the button text comes from CommonStrings.
        MenuButton compactPageSwitcher = new MenuButton(CommonStrings.getString("report.view"), null,
                createSwitchPageMenuItem("CalendarViewSkin.TOGGLE_SHOW_DAY", e -> view.showDayPage()),
                createSwitchPageMenuItem("CalendarViewSkin.TOGGLE_SHOW_WEEK", e -> view.showWeekPage()),
                createSwitchPageMenuItem("CalendarViewSkin.TOGGLE_SHOW_MONTH", e -> view.showMonthPage()),
                createSwitchPageMenuItem("CalendarViewSkin.TOGGLE_SHOW_YEAR", e -> view.showYearPage()));

        compactPageSwitcher.managedProperty().bind(compactPageSwitcher.visibleProperty());
        // Inverse of the switcher's visibility, so one of the two controls shows at a time and the
        // hidden one frees its space.
        compactPageSwitcher.visibleProperty().bind(pageSwitcher.visibleProperty().not());

        HBox switches = new HBox(new Node[]{pageSwitcher, compactPageSwitcher});
        switches.setAlignment(Pos.CENTER_RIGHT);
        // Column 2, row 0 is the 60 percent column set above.
        toolbar.add(switches, 2, 0);
    }

    /**
     * Builds a menu item labelled from CalendarFX Messages that runs the given handler when
     * chosen.
     */
    private MenuItem createSwitchPageMenuItem(String msgKey, EventHandler<ActionEvent> handler){
        MenuItem switchPageMenuItem = new MenuItem(Messages.getString(msgKey));
        switchPageMenuItem.setOnAction(handler);
        return switchPageMenuItem;
    }

}
