/*
 * Offers a value chosen from a fixed list as a property-sheet item. createEditor passes the item,
 * its allowed values and its converter to SingleChoiceEditor, a raw-typed ComboBox editor whose
 * selection is written by setValue and observed for changes.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.utils.SimpleTitledObject;
import com.ixvara.resources.CommonStrings;

import java.util.function.Consumer;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;

public class SingleChoiceFieldPropertyItem<T> extends FieldPropertyItem<T> implements IPropertyEditorCreater {
    /**
     * Static title object carrying the localized "none" string.
     */
    public static SimpleTitledObject noneItem = new SimpleTitledObject(CommonStrings.getString("none"));

    private ObservableList<T> allowValues;
    private StringConverter<T> converter;

    public SingleChoiceFieldPropertyItem(String name, Class<T> type, T value, Consumer<T> saver,
                                         ObservableList<T> allowValues, StringConverter<T> converter) {
        super(name, type, value, saver);
        this.allowValues = allowValues;
        this.converter = converter;
    }

    @Override
    public SingleChoiceEditor createEditor() {
        return new SingleChoiceEditor(this, allowValues, converter);
    }

    @SuppressWarnings("rawtypes")
    public static class SingleChoiceEditor extends AbstractPropertyEditor<Object, ComboBox> {
        public SingleChoiceEditor(final PropertySheet.Item property, final ObservableList values, StringConverter converter) {
            super(property, new ComboBox());
            // The combo box shows the given list itself, so later changes to that list appear in
            // the choices.
            getEditor().setItems(values);
            getEditor().setConverter(converter);
        }

        @Override
        protected ObservableValue<Object> getObservableValue() {
            // Selecting an item reports it back to the property sheet through this property.
            return getEditor().getSelectionModel().selectedItemProperty();
        }

        @Override
        public void setValue(Object value) {
            getEditor().getSelectionModel().select(value);
        }
    }
}
