/*
 * Provides a property-sheet item that holds a free-text unit name, edited in a plain text field.
 * The initial value and save callback go to the FieldPropertyItem base. createEditor binds both
 * the field's visibility and its layout participation to the supplied boolean binding. The text
 * field therefore appears and takes space only while that binding is true.
 */
package com.ixvara.mementofx.units;

import com.ixvara.mementofx.fields.properties.FieldPropertyItem;
import com.ixvara.mementofx.fields.properties.IPropertyEditorCreater;

import java.util.function.Consumer;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class UnitMeasureCustomPropertyItem extends FieldPropertyItem<String> implements IPropertyEditorCreater {
    /**
     * The same binding object is bound by every editor this item creates.
     */
    private BooleanBinding isSelectedCustomUnit;

    public UnitMeasureCustomPropertyItem(String value, BooleanBinding isSelectedCustomUnit, Consumer<String> saver){
        // The first base argument is passed as null, and String.class marks the value type.
        super(null, String.class, value, saver);
        this.isSelectedCustomUnit = isSelectedCustomUnit;
    }

    @Override
    public PropertyEditor<?> createEditor()  {
        final CustomUnitPropertyEditor propertyEditor = new CustomUnitPropertyEditor(this);
        propertyEditor.getEditor().visibleProperty().bind(isSelectedCustomUnit);
        // Binding managed as well as visible makes the sheet drop the hidden field from layout
        // instead of leaving an empty gap.
        propertyEditor.getEditor().managedProperty().bind(isSelectedCustomUnit);
        return propertyEditor;
    }

    public static class CustomUnitPropertyEditor extends AbstractPropertyEditor<String, TextField> {

        public CustomUnitPropertyEditor(PropertySheet.Item property) {
            super(property, new TextField());
        }

        @Override
        protected ObservableValue<String> getObservableValue() {
            // The base editor watches this text property, so each edit of the field is reported as
            // the new value.
            return getEditor().textProperty();
        }

        @Override
        public void setValue(String s) {
            getEditor().setText(s);
        }
    }

}
