/*
 * A ControlsFX property sheet that installs SimplePropertySheetSkin as its default skin and holds
 * a minimum title width, which defaults to 100.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.ui.skins.SimplePropertySheetSkin;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Skin;

import org.controlsfx.control.PropertySheet;

public class SimplePropertySheet extends PropertySheet {
    /**
     * This is a plain int property, and only the int setter and getter below expose it, so nothing
     * outside this class can bind to it or listen for changes.
     */
    private final SimpleIntegerProperty minimumTitleWidth = new SimpleIntegerProperty(this, "minimumTitleWidth", 100);

    public SimplePropertySheet() {
        this(null);
    }

    public SimplePropertySheet(ObservableList<Item> items) {
        super(items);
    }

    public void setMinimumTitleWidth(int width) {
        minimumTitleWidth.set(width);
    }
    @Override protected Skin<?> createDefaultSkin() {
        return new SimplePropertySheetSkin(this);
    }

    public int getMinimumTitleWidth() {
        return minimumTitleWidth.get();
    }
}
