package com.ixvara.mementofx.dialogs;

/**
 * Error dialog with the exception's message and its stack trace in the expandable area. Used at
 * start, before the theme and strings are loaded, so it adds nothing that needs them.
 */
public class ExceptionDialog extends org.controlsfx.dialog.ExceptionDialog {

    public ExceptionDialog(Throwable exception) {
        super(exception);
        // Resizable so a long stack trace can be read in a larger window.
        setResizable(true);
    }
}
