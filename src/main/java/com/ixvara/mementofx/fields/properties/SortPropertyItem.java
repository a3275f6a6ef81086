/*
 * Edits a SortOptions value through a label plus a "..." button that opens a sort dialog over the
 * given field templates. createEditor wraps a new SortChoiceEditor whose sortProperty is the
 * single value store: setValue writes into it, the sheet observes it, and the dialog result
 * replaces it. A listener keeps the label's description in step with every change.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.dialogs.SortDialog;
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

public class SortPropertyItem extends FieldPropertyItem<SortOptions> implements IPropertyEditorCreater {
    /**
     * Field templates keyed by string, handed to each editor for descriptions and for the dialog.
     */
    private Map<String, FieldTemplate> fields;

    public SortPropertyItem(String name, Map<String, FieldTemplate> fields, SortOptions value, Consumer<SortOptions> saver) {
        super(name, SortOptions.class, value, saver);
        this.fields = fields;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        return new AbstractPropertyEditor<SortOptions, SortChoiceEditor>(
                this,
                new SortChoiceEditor(fields)) {
            @Override
            public void setValue(SortOptions value) {
                getEditor().sortProperty.set(value);
            }

            @Override
            protected ObservableValue<SortOptions> getObservableValue() {
                return getEditor().sortProperty;
            }
        };
    }

    public static class SortChoiceEditor extends HBox {
        private SimpleObjectProperty<SortOptions> sortProperty = new SimpleObjectProperty<>();
        private final Map<String, FieldTemplate> fields;

        public SortChoiceEditor(Map<String, FieldTemplate> fields) {
            super(10);
            this.fields = fields;
            setAlignment(Pos.CENTER_LEFT);

            // sortProperty is still null here, so the label starts with the localized "none" text.
            Label label = new Label(getPropertyItemDescription());

            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);

            getChildren().add(button);
            getChildren().add(label);

            sortProperty.addListener((o, oldValue, newValue) -> label.setText(getPropertyItemDescription()));
        }

        public SortOptions getSortProperty() {
            return sortProperty.get();
        }

        /**
         * JavaFX-style accessors for code that binds to or reads the sort value.
         */
        public SimpleObjectProperty<SortOptions> sortPropertyProperty() {
            return sortProperty;
        }

        /**
         * Null means no sort and shows "none"; otherwise SortOptions describes itself using the
         * field templates.
         */
        private String getPropertyItemDescription() {
            return sortProperty.get() == null ? CommonStrings.getString("none") : sortProperty.get().getDescription(fields);
        }

        protected void edit() {
            // Without a current sort the dialog starts from a new SortOptions; cancelling leaves
            // the property unchanged.
            SortDialog filterDialog = new SortDialog(fields, sortProperty.get() != null ? sortProperty.get() : new SortOptions());
            filterDialog.showAndWait().ifPresent(sort -> sortProperty.set(sort));
        }
    }
}
