/*
 * Combo-box cell for single-choice values that adds icons. The drop-down list uses the choice-item
 * cell, and outside editing the cell shows a 16-pixel icon when the item has one.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;

import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.image.ImageView;

public class SingleChoiceTableCell<S> extends ComboBoxTableCell<S, ChoiceFieldControllerBase.ChoiceItem> {

    public SingleChoiceTableCell(ObservableList<ChoiceFieldControllerBase.ChoiceItem> items) {
        super(items);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // After super.startEdit the parent's combo box is the graphic; it is null when editing did
        // not start.
        ComboBox<ChoiceFieldControllerBase.ChoiceItem> choiceBox = (ComboBox<ChoiceFieldControllerBase.ChoiceItem>)getGraphic();
        if (choiceBox != null) {
            choiceBox.setCellFactory(param -> new SingleChoiceFieldController.ChoiceItemCell());
        }
    }

    @Override
    public void updateItem(ChoiceFieldControllerBase.ChoiceItem item, boolean empty) {
        super.updateItem(item, empty);

        if (!isEmpty() && !isEditing()) {
            if (item != null) {
                // Replaces the parent's graphic with the icon or nothing; a null item leaves
                // whatever the parent set.
                setGraphic(item.isHaveIcon() ? new ImageView(item.getIcon(16)) : null);
            }
        }
    }
}
