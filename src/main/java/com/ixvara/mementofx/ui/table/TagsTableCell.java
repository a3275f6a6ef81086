/*
 * Shows a row's list of tag strings and edits them as one space-separated text field that
 * autocompletes the word being typed. startEdit builds the field on first use and reuses it for
 * later edits, fills it from the current item and commits the parsed word list on Enter once the
 * field passes validation. cancelEdit and updateItem either put back the normal view or keep the
 * editor filled while an edit is open, and onAddObject sends "add" through the table's own inline
 * editing.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.utils.TextUtils;

import impl.org.controlsfx.autocompletion.AutoCompletionTextFieldBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.TextField;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.jetbrains.annotations.NotNull;

public class TagsTableCell<E extends Entry> extends ObjectsTableCell<E, String> {

    private TextField tagsInput;
    private Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionsProvider;

    public TagsTableCell(IObjectOpener<E, String> objectOpener, Function<ObjectsTableCell<E, String>, List<String>> objectCreator,
                         Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionsProvider) {
        // Items are already strings, so the converter passes each one through unchanged.
        super(TextUtils.creteStringConverter(s -> s), objectOpener, objectCreator);
        this.suggestionsProvider = suggestionsProvider;
    }

    @Override
    public void startEdit() {
        // The cell, table and column must all be editable, or no edit starts at all.
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable())
            return;

        super.startEdit();

        // super.startEdit can leave the cell not editing, so the editor is only set up once
        // editing has really begun.
        if (isEditing()) {
            // The field is created once per cell and reused. Its minimum width comes from the cell
            // width at the first edit, less the graphic gap on both sides.
            if (tagsInput == null) {
                tagsInput = new TextField();
                validator(tagsInput);
                tagsInput.setMinWidth(getWidth() - getGraphicTextGap() * 2);

                // A chosen suggestion replaces only the last word. For example, "red gre" plus the
                // pick "green" becomes "red green" with the caret at the end. An empty field is
                // left unchanged.
                new AutoCompletionTextFieldBinding<String>(tagsInput, suggestionsProvider){
                    @Override
                    protected void completeUserInput(String completel) {
                        List<String> tags = getTagsInputList();
                        if (tags.size() > 0){
                            tags.set(tags.size()-1, completel);
                            tagsInput.setText(String.join(" ", tags));
                            tagsInput.positionCaret(tagsInput.getText().length());
                        }
                    }
                };
            }

            tagsInput.setText(getItem() != null ? String.join(" ", getItem()) : "");

            // The handler is set again on every edit. With invalid input the event is not consumed
            // and the edit stays open.
            tagsInput.setOnAction(event -> {
                if (isValid(tagsInput)) {
                    commitEdit(getTagsInputList());
                    event.consume();
                }
            });

            setText(null);
            setGraphic(tagsInput);

            tagsInput.requestFocus();
            tagsInput.deselect();
            tagsInput.positionCaret(tagsInput.getText().length());
        }
    }

    @NotNull
    private List<String> getTagsInputList() {
        // Splits on single spaces and drops empty pieces, so "a  b " gives [a, b]. Null text gives
        // an empty list that cannot be changed.
        return tagsInput.getText() != null ?
                Stream.of(tagsInput.getText().split(" "))
                        .map(String::trim)
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toList())
                : Collections.emptyList();
    }

    @Override
    protected void onAddObject() {
        // The row is selected first and then put into edit mode, so adding a tag goes through
        // startEdit on this cell.
        getTableView().getSelectionModel().clearAndSelect(getIndex());
        getTableView().edit(getIndex(), getTableColumn());
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        updateViewItem();
    }

    @Override
    public void updateItem(List<String> item, boolean empty) {
        // While a non-empty cell is being edited, the field is refilled from getItem() and stays
        // as the graphic instead of the normal rendering.
        if (!isEmpty() && isEditing()) {
            if (tagsInput != null) {
                tagsInput.setText(getItem() != null ? String.join(" ", getItem()) : null);
            }
            setGraphic(tagsInput);
        } else {
            super.updateItem(item, empty);
        }
    }
}
