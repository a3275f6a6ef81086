package com.ixvara.mementofx.ui.controls;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;

import java.util.List;
import java.util.Set;

import javafx.scene.control.CheckBoxTreeItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChoiceTreeViewTest {
    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    private static ChoiceItem item(int code, String title) {
        ChoiceItem item = new ChoiceItem();
        item.code = code;
        item.title = title;
        return item;
    }

    /** In single mode, checking a leaf makes it the only choice, even when the former choice is filtered out. */
    @Test
    void checkedLeafReplacesAChoiceHiddenByTheFilter() throws Throwable {
        // The one-slot array lets the FX lambda hand the view back to the test thread.
        ChoiceTreeView[] view = new ChoiceTreeView[1];
        MementoTestSupport.onFx(() -> {
            // The starting choice is code 1, "A".
            view[0] = new ChoiceTreeView(false, List.of(item(1, "A"), item(2, "B"), item(3, "C")), Set.of(1));
            view[0].buildItemsTree(false);
            // The filter hides "A", so the first visible leaf is "B", code 2.
            view[0].setFilter(Set.of(2, 3));
            ((CheckBoxTreeItem<ChoiceItem>) view[0].getRoot().getChildren().get(0)).setSelected(true);
        });
        // The other leaves are unchecked later on the FX thread.
        MementoTestSupport.onFx(() -> {});
        // "A" must be dropped even though it was not visible when "B" was checked.
        assertEquals(Set.of(2), view[0].getSelected());
    }
}
