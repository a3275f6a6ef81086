/*
 * Provides the single delimiter setting shared by list-valued exports such as map and user fields.
 * Its node is a labelled text field; each edit replaces the options object in the shared property
 * with a new one holding the typed text, and exporters join values with that divider. The default
 * divider is a comma.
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

public class ManyValuesFieldFormatter implements IFieldFormatter<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {

    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<ManyValuesFieldFormatterOptions> options, CSVDialogControllerBase controller) {
        // Starts from the current options, so the property must already hold a value, normally
        // from getDefaultFormatterOptions.
        TextField textField = new TextField(options.get().divider);
        textField.setPrefWidth(50);

        textField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Each keystroke publishes new options; an empty field gives an empty divider, so
            // values are joined with nothing between them.
            options.set(new ManyValuesFieldFormatterOptions(newValue));
        });

        HBox hbox = new HBox(10, new Label(CommonStrings.getString("parser.choice_delimiter")), textField);
        hbox.setAlignment(Pos.CENTER_LEFT);
        return hbox;
    }

    @Override
    public ManyValuesFieldFormatterOptions getDefaultFormatterOptions() {
        return new ManyValuesFieldFormatterOptions(",");
    }

    /**
     * Holds the divider; the label in the node reuses the choice-delimiter string.
     */
    public static class ManyValuesFieldFormatterOptions implements IFieldFormatterOptions {
        public String divider;

        public ManyValuesFieldFormatterOptions(String divider) {
            this.divider = divider;
        }
    }

}
