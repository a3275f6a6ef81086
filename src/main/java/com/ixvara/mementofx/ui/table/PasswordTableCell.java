/*
 * Table cell for passwords. Outside editing it shows the value as bullets, with a checkbox that
 * reveals the plain text; while editing it shows a password text field. Enter commits when the
 * validator accepts and Escape cancels; the field is created on the first edit and reused. The
 * view row is rebuilt on every update and on cancel, so the reveal checkbox always starts
 * unchecked.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.ui.controls.PasswordTextField;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.apache.commons.lang3.StringUtils;

public class PasswordTableCell<E> extends FieldTableCell<E, String> {

    private PasswordTextField passwordTextField;
	private boolean changingVisibility = false;

    /**
     * One bullet is shown per character of the password.
     */
    public static final char BULLET = '\u25CF';

    public PasswordTableCell() {
        setContentDisplay(ContentDisplay.RIGHT);
    }

    @Override
    public void startEdit() {
        if (!isEditable() || !getTableView().isEditable() || !getTableColumn().isEditable()) {
            return;
        }
        if (passwordTextField == null) {
            passwordTextField = new PasswordTextField();
            passwordTextField.setMinWidth(this.getWidth() - this.getGraphicTextGap()* 2);
            validator(passwordTextField);
            passwordTextField.setOnKeyReleased(event -> {
                if (event.getCode() == KeyCode.ESCAPE) {
                    cancelEdit();
                    event.consume();
                } else if (event.getCode() == KeyCode.ENTER) {
                    // Commits only while still editing and valid; otherwise Enter is left
                    // unconsumed and the editor stays open.
                    if (isEditing() && isValid(passwordTextField)) {
                        commitEdit(passwordTextField.getText());
                        event.consume();
                    }
                }
            });
        }
        passwordTextField.setText(getItem());
        super.startEdit();
        setText(null);
        setGraphic(passwordTextField);
        passwordTextField.selectAll();
        passwordTextField.requestFocus();
    }

    private Node createViewNode() {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        // Empty pane that grows to push the checkbox to the right edge.
        Pane pane = new Pane();
        HBox.setHgrow(pane, Priority.SOMETIMES);
        CheckBox passwordCheckbox = createPasswordCheckbox();
        hBox.getChildren().addAll(new Label(maskPassword(getItem())), pane, passwordCheckbox);
        hBox.setPadding(new Insets(0, 5, 0, 5));
        // StringUtils.length counts null as 0, so the checkbox is hidden for a null or empty
        // password.
        passwordCheckbox.setVisible(StringUtils.length(getItem()) > 0);
        return hBox;
    }

    private CheckBox createPasswordCheckbox() {
        CheckBox openPasswordCheckbox = new CheckBox();
        openPasswordCheckbox.setFocusTraversable(false);
        openPasswordCheckbox.setCursor(Cursor.HAND);
        openPasswordCheckbox.getStyleClass().add("password-field-checkbox");
        openPasswordCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                // Reads the label from the current graphic at toggle time. This relies on the
                // graphic still being the view HBox with the label as its first child.
                Label label = (Label)((HBox)getGraphic()).getChildren().get(0);
                if (newValue) {
                    label.setText(getItem());
                } else {
                    label.setText(maskPassword(getItem()));
                }
        });
        return openPasswordCheckbox;
    }

    private String maskPassword(String text) {
        // Null becomes an empty string, so the label shows nothing.
        if (text == null) {
            return "";
        }
        // For example, "abc" becomes three bullets, so the length of the real value stays visible.
        final int n = text.length();
        final StringBuilder passwordBuilder = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            passwordBuilder.append(BULLET);
        }
        return passwordBuilder.toString();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // Replaces the editor with a freshly built, masked view.
        setGraphic(createViewNode());
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else {
            if (isEditing()) {
                if (passwordTextField != null) {
                    passwordTextField.setText(getItem());
                }
                setText(null);
                setGraphic(passwordTextField);
            } else {
                setGraphic(createViewNode());
            }
        }
    }

}
