/*
 * Text-field cell for strings that adds column validation and optional autocompletion to the
 * standard text cell. Enter commits only when the validator accepts. When a suggestion provider is
 * given, suggestions are bound to the editing text field each time editing starts.
 */
package com.ixvara.mementofx.ui.table;

import java.util.Collection;

import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class StringFieldTableCell<E> extends TextFieldTableCell<E, String> {

    /**
     * Null when the no-argument constructor is used, which leaves autocompletion off.
     */
    Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionProvider;

    private AutoCompletionBinding<String> autoCompletionBinding;

    public StringFieldTableCell() {
        super(new DefaultStringConverter());
    }

    public StringFieldTableCell(Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionProvider) {
        super(new DefaultStringConverter());
        this.suggestionProvider = suggestionProvider;
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // The parent makes a TextField the graphic only when editing actually started.
        if (isEditing() && getGraphic() instanceof TextField) {
            TextField textField = (TextField) getGraphic();
            FieldTableColumn.validator(this, textField);
            // Replaces the parent's Enter handler, so invalid input keeps the editor open.
            textField.setOnAction(event -> {
                if (FieldTableColumn.isValid(this, textField)) {
                    this.commitEdit(this.getConverter().fromString(textField.getText()));
                    event.consume();
                }
            });
            if (suggestionProvider != null) {
                // Autocompletion is bound again on each edit start; the previous binding is disposed.
                if (autoCompletionBinding != null) {
                    autoCompletionBinding.dispose();
                }
                autoCompletionBinding = TextFields.bindAutoCompletion(textField, suggestionProvider);
            }
        }
    }
}
