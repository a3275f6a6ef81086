/*
 * Lays the sheet's items out in a two-column grid. Each item gets a name label, with its
 * description as a tooltip when there is one, and an editor made through the sheet's property
 * editor factory. The constructor sets up the columns, then calls rebuild once and again on every
 * change to the item list. rebuild discards all rows and makes new labels and editors, so no
 * editor outlives a change.
 */
package com.ixvara.mementofx.ui.skins;

import com.ixvara.mementofx.ui.SimplePropertySheet;

import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Plain skin for SimplePropertySheet: one row per item, title on the left and editor on the right,
 * in item order, with no toolbar, search box or category groups. The rows are built again whenever
 * the items change.
 */
public class SimplePropertySheetSkin extends SkinBase<SimplePropertySheet> {

    private final GridPane grid = new GridPane();

    public SimplePropertySheetSkin(SimplePropertySheet control) {
        super(control);

        grid.setHgap(10);
        grid.setVgap(5);
        grid.setPadding(new Insets(5));

        ColumnConstraints titleColumn = new ColumnConstraints();
        // The title column keeps at least the sheet's minimum title width, while the editor column
        // takes all remaining width.
        titleColumn.setMinWidth(control.getMinimumTitleWidth());
        ColumnConstraints editorColumn = new ColumnConstraints();
        editorColumn.setHgrow(Priority.ALWAYS);
        editorColumn.setFillWidth(true);
        grid.getColumnConstraints().setAll(titleColumn, editorColumn);

        getChildren().add(grid);

        control.getItems().addListener((ListChangeListener<PropertySheet.Item>) c -> rebuild());
        rebuild();
    }

    private void rebuild() {
        grid.getChildren().clear();
        int row = 0;
        for (PropertySheet.Item item : getSkinnable().getItems()) {
            Label title = new Label(item.getName());
            title.setMinWidth(getSkinnable().getMinimumTitleWidth());
            if (item.getDescription() != null && !item.getDescription().isEmpty()) {
                title.setTooltip(new Tooltip(item.getDescription()));
            }

            Node editor = createEditor(item);
            GridPane.setHgrow(editor, Priority.ALWAYS);
            // Region editors get an unbounded max width so they stretch across the column instead
            // of stopping at their preferred width.
            if (editor instanceof Region) {
                ((Region) editor).setMaxWidth(Double.MAX_VALUE);
            }

            // addRow puts the title in column 0 and the editor in column 1 of the next row.
            grid.addRow(row++, title, editor);
        }
    }

    /**
     * Like the stock skin: the sheet's editor factory makes the editor, and an item the factory
     * has no editor for shows its value in a read-only text field.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Node createEditor(PropertySheet.Item item) {
        PropertyEditor editor = getSkinnable().getPropertyEditorFactory().call(item);
        if (editor == null) {
            // Passing true marks the editor read-only; the field is also made non-editable and
            // disabled.
            editor = new AbstractPropertyEditor<Object, TextField>(item, new TextField(), true) {
                {
                    getEditor().setEditable(false);
                    getEditor().setDisable(true);
                }

                @Override
                protected ObservableValue<Object> getObservableValue() {
                    // The raw cast lets the String text property serve as the editor's
                    // Object-typed value.
                    return (ObservableValue) getEditor().textProperty();
                }

                @Override
                public void setValue(Object value) {
                    getEditor().setText(value == null ? "" : value.toString());
                }
            };
        } else if (!item.isEditable()) {
            editor.getEditor().setDisable(true);
        }
        // Loads the item's current value into the editor, whether the factory made it or it is the
        // fallback.
        editor.setValue(item.getValue());
        return editor.getEditor();
    }
}
