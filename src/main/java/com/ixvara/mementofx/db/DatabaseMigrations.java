/*
 * Upgrades stored filters from version 1 to 2 by changing date rules whose period type is 7 to the
 * THIS_YEAR ordinal. Only filters that changed are written back.
 */
package com.ixvara.mementofx.db;

import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.filters.DateFieldFilter;

class DatabaseMigrations {
    static void migrate_1_to_2(){
        for (LocalLibrary library : Database.DB.libraries().values()){
            var filters = Database.DB.filters(library.getUuid()).values();
            for (LibraryFilter filter : filters) {
                var changed = false;
                // Only the direct children of the root group are checked; nested groups are not
                // visited.
                for (var obj : filter.getRootGroup().getChilds()){
                    if (obj instanceof LibraryFilter.FilterItem fi && fi.getRules() instanceof DateFieldFilter.DateFieldFilterRule dfr){
                        if (dfr.getType() == 7){
                            dfr.setType(DateFieldFilter.PeriodType.THIS_YEAR.ordinal());
                            changed = true;
                        }
                    }
                }
                if (changed)
                    Database.DB.filters(library.getUuid()).put(filter.getUuid(), filter);
            }
        }
    }
}
