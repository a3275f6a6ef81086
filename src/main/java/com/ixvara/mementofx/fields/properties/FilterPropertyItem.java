/*
 * Supplies a field property whose value is a `LibraryFilter`. It is edited through a label and a
 * "..." button that opens `FilterDialog` over the given field templates. The editor's
 * `filterProperty` drives both the label text and the value the property sheet observes.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.dialogs.FilterDialog;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class FilterPropertyItem extends FieldPropertyItem<LibraryFilter> implements IPropertyEditorCreater {
    private Map<String, FieldTemplate> fields;

    public FilterPropertyItem(String name, LibraryFilter value, Map<String, FieldTemplate> fields, Consumer<LibraryFilter> saver) {
        super(name, LibraryFilter.class, value, saver);
        this.fields = fields;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<LibraryFilter, FilterChoiceEditor>(this, new FilterChoiceEditor(fields)) {
            @Override
            public void setValue(LibraryFilter value) {
                getEditor().filterProperty.set(value);
            }

            @Override
            protected ObservableValue<LibraryFilter> getObservableValue() {
                return getEditor().filterProperty;
            }
        };
    }

    /**
     * Shows the filter as a summary label next to the edit button. `inverseLabel` puts the button
     * before the label.
     */
    public static class FilterChoiceEditor extends HBox {
        private SimpleObjectProperty<LibraryFilter> filterProperty = new SimpleObjectProperty<>();
        private Map<String, FieldTemplate> fields;

        public FilterChoiceEditor(Map<String, FieldTemplate> fields) {
            this(fields, false);
        }

        public FilterChoiceEditor(Map<String, FieldTemplate> fields, boolean inverseLabel) {
            super(10);
            this.fields = fields;
            setAlignment(Pos.CENTER_RIGHT);
            Label label = new Label(getPropertyItemDescription());

            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);

            if (inverseLabel){
                getChildren().add(button);
                getChildren().add(label);
            } else {
                getChildren().add(label);
                getChildren().add(button);
            }

            // The label is refreshed on every filter change, so a result from the dialog shows up
            // at once.
            filterProperty.addListener((o, oldValue, newValue) -> label.setText(getPropertyItemDescription()));
        }

        public LibraryFilter getFilterProperty() {
            return filterProperty.get();
        }

        public SimpleObjectProperty<LibraryFilter> filterPropertyProperty() {
            return filterProperty;
        }

        private String getPropertyItemDescription(){
            // A null filter shows "none". Otherwise the label gives a plural count of the root
            // group's direct children, so nested groups count as one each.
            return filterProperty.get() == null ? CommonStrings.getString("none") :
                    TextUtils.plural("fields.count", filterProperty.get().getRootGroup().getChilds().size());
        }

        protected void edit() {
            // With no filter yet, the dialog starts from a new one, and its name is hidden. A
            // filter that uses no field UUIDs is stored as null, which brings the label back to
            // "none". A cancelled dialog leaves the value unchanged.
            FilterDialog filterDialog = new FilterDialog(filterProperty.get() != null ? filterProperty.get() : LibraryFilter.create(), fields);
            filterDialog.getController().hideFilterName();
            filterDialog.showAndWait().ifPresent(filter -> filterProperty.set( filter.getUsedFieldUUIDs().isEmpty() ? null : filter));
        }
    }
}
