/*
 * Supplies the options UI and default options for choice-field columns in the CSV dialog. The node
 * it builds writes user edits back into the shared options property by replacing the whole options
 * object, and exporters read the divider from whatever object is current there. In single-choice
 * mode the node is an empty box, because only multi-value fields need a delimiter.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;
import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class ChoiceFieldFormatter implements IFieldFormatter<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {
    private boolean multi;

    public ChoiceFieldFormatter(boolean multi) {
        this.multi = multi;
    }

    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<ChoiceFieldFormatterOptions> options, CSVDialogControllerBase controller) {
        HBox hbox = new HBox(10);
        hbox.setAlignment(Pos.CENTER_LEFT);

        // Without multi the returned box has no children.
        if (multi) {
            TextField textField = new TextField(options.get().divider);
            textField.setPrefWidth(50);

            hbox.getChildren().addAll(new Label(CommonStrings.getString("parser.choice_delimiter")), textField);

            textField.textProperty().addListener((observable, oldValue, newValue) -> {
                // A new options object is set instead of mutating the old one, so listeners on the
                // property fire; createNewValues is carried over unchanged. An emptied text field
                // gives an empty divider.
                options.set(new ChoiceFieldFormatterOptions(newValue, options.get().createNewValues));
            });
        }
        return hbox;
    }

    @Override
    public ChoiceFieldFormatterOptions getDefaultFormatterOptions() {
        // Defaults: comma divider, with createNewValues on.
        return new ChoiceFieldFormatterOptions(",", true);
    }


    public static class ChoiceFieldFormatterOptions implements IFieldFormatterOptions {
        public String divider;
        /**
         * This node never edits it; it keeps the default or the previous value.
         */
        public boolean createNewValues;

        public ChoiceFieldFormatterOptions(String divider, boolean createNewValues) {
            this.divider = divider;
            this.createNewValues = createNewValues;
        }
    }
}
