/*
 * Text field base class that reverts any edit the subclass's isAccessible rejects.
 */
package com.ixvara.mementofx.ui.controls;

import javafx.scene.control.TextField;

public abstract class ValidatedTextField extends TextField {
    public ValidatedTextField() {
        init();
    }

    public ValidatedTextField(String s) {
        // Text given here is set before the listener exists, so it is not validated.
        super(s);
        init();
    }

    protected abstract boolean isAccessible(String text);

    private boolean ignoreChange = false;

    // rejected input is reverted to the previous text
    private void init() {
        textProperty().addListener((observable, oldValue, newValue) -> {
            // Set while reverting, so the revert's own change is not checked again.
            if(ignoreChange)
                return;
            if(!isAccessible(newValue)) {
                ignoreChange = true;
                setText(oldValue);
                ignoreChange = false;
            }
        });
    }
}
