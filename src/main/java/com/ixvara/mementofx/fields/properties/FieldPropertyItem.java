/*
 * Adapts a named, typed value to a ControlsFX `PropertySheet.Item`, holding it in an observable
 * property. Every change after construction is passed to the saver, which writes the value back to
 * its owner.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.resources.CommonStrings;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;

public class FieldPropertyItem<T> implements PropertySheet.Item {
    private String name;
    private Class<T> type;
    private SimpleObjectProperty<T> value = new SimpleObjectProperty<>();

    public FieldPropertyItem(String name, Class<T> type, T value, Consumer<T> saver) {
        this.name = name;
        this.type = type;
        // The initial value is set before the listener is attached, so building the item does not
        // call the saver.
        this.value.setValue(value);
        this.value.addListener((observable, oldValue, newValue) -> saver.accept(newValue));
    }

    /**
     * Returns the raw key, such as "required", while `getName` returns the localized label. Items
     * of any other class give null.
     */
    public static String extractKey(PropertySheet.Item item){
        return item instanceof FieldPropertyItem ? ((FieldPropertyItem) item).name : null;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public String getName() {
        // The key is looked up as "field.property.<name>", so "hint" uses the string
        // "field.property.hint". A null name shows as an empty label.
        return name != null ? CommonStrings.getString("field.property." + name) : "";
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public Object getValue() {
        return value.get();
    }

    @Override
    public void setValue(Object o) {
        value.set((T)o);
    }

    @Override
    public Optional<ObservableValue<? extends Object>> getObservableValue() {
        return Optional.of(value);
    }
}
