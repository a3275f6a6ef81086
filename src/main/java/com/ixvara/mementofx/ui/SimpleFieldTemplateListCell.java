package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

/**
 * List cell showing a field template's title on the left and its localized type name on the right.
 */
public class SimpleFieldTemplateListCell extends ListCell<FieldTemplate> {

    @Override
    protected void updateItem(FieldTemplate item, boolean empty) {
        super.updateItem(item, empty);
        // This branches on the empty flag, so a non-empty cell must hold a non-null template.
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            Label title = new Label(item.getTitle());
            // The controller's title is used as a key into the string resources.
            Label type = new Label(CommonStrings.getString(item.getController().getTitle()));
            Pane spacer = new Pane();
            // The spacer grows to push the type label to the right edge, and its minimum width
            // keeps at least 10 px between the two labels.
            HBox.setHgrow(spacer, Priority.ALWAYS);
            spacer.setMinSize(10, 1);
            setGraphic(new HBox(5, title, spacer, type));
        }
    }
}
