/*
 * Edits an integer limit on objects, where Integer.MAX_VALUE means unlimited. The editor node is a
 * combo box with two choices, index 0 for no limit and index 1 for a number, next to an integer
 * text field shown only for choice 1. setValue and getObservableValue find both controls by the
 * ids set in createEditorNode, so those ids must stay in step.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.ui.controls.IntegerTextField;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class MaximumObjectsFieldProperty extends FieldPropertyItem<Integer> implements IPropertyEditorCreater {

    public MaximumObjectsFieldProperty(Integer value, Consumer<Integer> saver) {
        super("maximum_objects", int.class, value, saver);
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<Integer, Node>(this, createEditorNode()) {
            @Override
            public void setValue(Integer value) {
                // value is unboxed in the comparisons below, so it must not be null; e.g. 5
                // selects index 1 with text "5", while MAX_VALUE selects index 0 and resets the
                // text to "1".
                ComboBox<Integer> comboBox = (ComboBox<Integer>)getEditor().lookup("#limit");
                TextField textField = (TextField)getEditor().lookup("#limit_value");
                // Integer.MAX_VALUE stands for no limit
                comboBox.getSelectionModel().select(value == Integer.MAX_VALUE ? 0 : 1);
                textField.setText(value == Integer.MAX_VALUE ? "1" : value.toString());
            }

            // Held here so the binding and its listener live as long as the editor.
            private ObservableValue<Integer> observableValue;

            @Override
            protected ObservableValue<Integer> getObservableValue() {
                // The binding is built on the first call and reused afterwards.
                if (observableValue != null) {
                    return observableValue;
                }
                ComboBox<Integer> comboBox = (ComboBox<Integer>)getEditor().lookup("#limit");
                TextField textField = (TextField)getEditor().lookup("#limit_value");
                // Recomputes when the selection or the text changes; the item values 0 and 1 match
                // their indexes, so testing the index works. Text that does not parse as an int,
                // such as an empty field, also yields MAX_VALUE.
                observableValue = Bindings.createIntegerBinding(() ->
                        (comboBox.getSelectionModel().getSelectedIndex() == 0)? Integer.MAX_VALUE :
                                NumberUtils.toInt(textField.getText(), Integer.MAX_VALUE),
                        comboBox.getSelectionModel().selectedItemProperty(), textField.textProperty()).asObject();
                return observableValue;
            }
        };
    }

    private Node createEditorNode() {
        ComboBox<Integer> comboBox = new ComboBox<>();
        comboBox.setItems(FXCollections.observableArrayList(0, 1));
        // The two choice labels come from string keys ending in .0 and .1.
        comboBox.setConverter(TextUtils.creteStringConverter(s -> CommonStrings.getString("field.property.maximum_objects." + s)));
        comboBox.setId("limit");
        comboBox.setPrefWidth(1200);
        HBox.setHgrow(comboBox, Priority.ALWAYS);

        IntegerTextField textField = new IntegerTextField("1");
        // Binding managed to visible makes the hidden field take no room, so the combo box fills
        // the row alone.
        textField.visibleProperty().bind(Bindings.equal(comboBox.getSelectionModel().selectedItemProperty(), 1));
        textField.managedProperty().bind(textField.visibleProperty());
        textField.setId("limit_value");
        textField.setPrefWidth(1200);
        HBox.setHgrow(textField, Priority.ALWAYS);

        HBox hBox = new HBox(5, comboBox, textField);
        return hBox;
    }
}
