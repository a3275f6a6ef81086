/*
 * Table cell for multi-line text. Outside editing it shows the value flattened to one line; while
 * editing it shows a wrapping text area whose height follows its content up to a cap. Enter or Tab
 * commits when the validator accepts, Shift or Ctrl with Enter inserts a line break, and Escape
 * cancels. The text area and its key filter are built on the first edit and reused afterwards.
 */
package com.ixvara.mementofx.ui.table;

import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;

public class MultiLineTextTableCell<E> extends FieldTableCell<E, String> {

    private TextArea textArea;
    private Text textHolder = new Text();
    /**
     * Last measured height of the mirrored text, so the listener resizes the area only when that
     * height actually changes.
     */
    private double oldHeight;

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }
        if (textArea == null) {
            textArea = new TextArea();
            // The width is taken from the cell once, at the first edit; later column resizes do
            // not change it.
            textArea.setMinWidth(getWidth() - getGraphicTextGap()* 2);
            textArea.setWrapText(true);
            validator(textArea);
            textArea.addEventFilter(KeyEvent.KEY_PRESSED, t -> {
                if (t.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    t.consume();
                } else if (t.getCode() == KeyCode.ENTER && (t.isShiftDown() || t.isControlDown())) {
                    t.consume();
                    // The event is consumed so the area does not handle Enter itself, and the
                    // newline is then inserted by hand at the caret.
                    textArea.insertText(textArea.getCaretPosition(), "\n");
                } else if (t.getCode() == KeyCode.ENTER || t.getCode() == KeyCode.TAB) {
                    // Consumed before the text area inserts the newline or tab; when invalid,
                    // editing stays open.
                    t.consume();
                    if (isValid(textArea)) {
                        commitEdit(textArea.getText());
                    }
                }
            });
        }
        // The current value is loaded before super.startEdit, so the area already holds it when it
        // becomes the graphic.
        textArea.setText(getItem());
        super.startEdit();
        setText(null);
        setGraphic(textArea);
        // the hidden Text mirrors the area content so its height can drive the area's preferred height
        textHolder.textProperty().unbind();
        textHolder.textProperty().bind(textArea.textProperty());
        // Height is the text height plus 20 pixels, capped at 200. For example, a text height of
        // 54 gives 74, while 300 gives 200.
        textArea.setPrefHeight(Math.min(200, textHolder.getLayoutBounds().getHeight() + 20));
        // Keeps the preferred height in step as lines are added or removed during editing.
        textHolder.layoutBoundsProperty().addListener((observable, oldValue, newValue) -> {
            if (oldHeight != newValue.getHeight()) {
                oldHeight = newValue.getHeight();
                textArea.setPrefHeight(Math.min(200, textHolder.getLayoutBounds().getHeight() + 20));
                System.out.println(textHolder.getLayoutBounds().getHeight());
            }
        });
        textArea.selectAll();
        textArea.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Restores the flattened one-line display once editing ends.
        setText(getSingleLineText());
        setGraphic(null);
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (textArea != null) {
                    textArea.setText(getItem());
                }
                setText(null);
                setGraphic(textArea);
            } else {
                setText(getSingleLineText());
                setGraphic(null);
            }
        }
    }

    private String getSingleLineText() {
        // Only '\n' is replaced, so "a\nb" shows as "a b". A null value stays null and the cell
        // shows no text.
        return getItem() != null ? getItem().replaceAll("\n", " ") : null;
    }
}
