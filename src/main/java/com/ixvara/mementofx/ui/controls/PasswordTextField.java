/*
 * Password field with a checkbox on its right that toggles between masked and plain text. The
 * skin's maskText reads the checkbox state, and a listener on the checkbox makes the skin redraw
 * whenever the state changes.
 */
package com.ixvara.mementofx.ui.controls;

import impl.org.controlsfx.skin.CustomTextFieldSkin;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Skin;

import org.controlsfx.control.textfield.CustomPasswordField;

public class PasswordTextField extends CustomPasswordField {
    private final CheckBox openPasswordCheckbox;
    private BooleanProperty changingVisibility = new SimpleBooleanProperty();

    public PasswordTextField() {
        openPasswordCheckbox = new CheckBox();
        openPasswordCheckbox.setFocusTraversable(false);
        openPasswordCheckbox.setCursor(Cursor.HAND);
        openPasswordCheckbox.getStyleClass().add("password-field-checkbox");

        // re-setting the text makes the skin redraw it with or without the mask
        openPasswordCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            setText(getText());
            // Keeps the caret at the end of the text after the text is set again.
            positionCaret(getLength());
        });

        setRight(openPasswordCheckbox);
    }

    public BooleanProperty changingVisibility() {
        return changingVisibility;
    }


    @Override
    protected Skin<?> createDefaultSkin() {
        // The skin takes its side nodes from the field's own left and right properties, which is
        // how the checkbox placed by setRight gets laid out.
        return new CustomTextFieldSkin(this) {
            @Override
            public ObjectProperty<Node> leftProperty() {
                return PasswordTextField.this.leftProperty();
            }

            @Override
            public ObjectProperty<Node> rightProperty() {
                return PasswordTextField.this.rightProperty();
            }

            @Override
            protected String maskText(String txt) {
                // Unchecked means the inherited masking applies; checked returns the text as
                // typed.
                if (!openPasswordCheckbox.isSelected())
                    return super.maskText(txt);
                return txt;
            }
        };
    }

}
