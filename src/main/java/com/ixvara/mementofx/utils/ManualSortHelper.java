/*
 * Keeps a manual entry order by giving a moved entry an order value between its neighbours, and
 * recognises drags that reorder entries within one host.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.db.models.Entry;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.Dragboard;

public class ManualSortHelper {

    // places the entry at pos between its neighbours in manual order
    public static void setOrderTimeBetween(List<Entry> items, int pos){
        // Lists with fewer than two items and out-of-range positions are left unchanged.
        if(items.size() < 2 || pos<0 || pos >= items.size()){
            return;
        }
        Entry item = items.get(pos);
        if(pos == 0){
            // The first position takes the next entry's order minus 1, and the last takes the
            // previous plus 1.
            item.setOrderTime(items.get(pos + 1).getManualOrder() - 1);
        }else if(pos == items.size() - 1){
            item.setOrderTime(items.get(pos - 1).getManualOrder() + 1);
        }else{
            double top = items.get(pos - 1).getManualOrder();
            double bottom = items.get(pos + 1).getManualOrder();
            // A middle position takes the midpoint, so neighbours 10 and 11 give 10.5; repeated
            // inserts keep halving the gap.
            item.setOrderTime(top + ((bottom - top) / 2));
        }
        item.persistAndPush();
    }

    public static boolean isOrderDragEvent(Dragboard db, Node entriesHost) {
        // A reorder drag must carry a URL plus a string tagged with this host's identity hash, so
        // drags started from other hosts do not match.
        return db.hasUrl() && db.hasString() && ("drag_and_drop_host_" + System.identityHashCode(entriesHost)).equals(db.getString());
    }
}
