/*
 * Maps each way of showing a library's entries to a factory that builds a new IEntriesView for a
 * given library.
 */
package com.ixvara.mementofx.controllers.library;

import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.function.Function;

public enum  EntriesViewType {
    /**
     * LIST builds the grouped view when the library has any group fields, otherwise the flat list
     * view.
     */
    LIST((l) -> l.getGroupOptions().getFields().size() == 0 ? new EntriesListView() : new EntriesGroupView()),
    TABLE((l) -> new EntriesTableView()),
    MAP((l) -> new EntriesMapView()), CALENDAR((l) -> new EntriesCalendarView());

    private Function<LocalLibrary, IEntriesView> viewBuilder;


    EntriesViewType(Function<LocalLibrary, IEntriesView> viewBuilder) {
        this.viewBuilder = viewBuilder;
    }

    public IEntriesView createView(LocalLibrary library){
        return viewBuilder.apply(library);
    }
}
