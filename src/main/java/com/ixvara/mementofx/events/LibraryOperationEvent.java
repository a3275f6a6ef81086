/*
 * Describes a status message for one library. It holds text plus either a progress flag or an
 * icon, and optionally a console builder with details. The static helpers build the common sync
 * messages, loading each icon from the classpath on every call, and post the event through
 * MementoApp.postEvent.
 */
package com.ixvara.mementofx.events;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.ui.CloudPushErrorConsoleBuilder;
import com.ixvara.resources.CommonStrings;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import javafx.scene.image.Image;

public class LibraryOperationEvent {
    private String       libUUID;
    private boolean      progress;
    private String       text;
    private Image        icon;
    private MainController.IConsoleBuilder consoleBuilder;

    /**
     * Progress form. The icon stays null.
     */
    public LibraryOperationEvent(String libUUID, boolean progress, String text) {
        this.libUUID = libUUID;
        this.progress = progress;
        this.text = text;
    }

    /**
     * Icon form. Progress is always false here.
     */
    public LibraryOperationEvent(String libUUID, Image icon, String text) {
        this.libUUID = libUUID;
        this.progress = false;
        this.text = text;
        this.icon = icon;
    }

    public String getLibUUID() {
        return libUUID;
    }

    public boolean isProgress() {
        return progress;
    }

    public String getText() {
        return text;
    }

    public Image getIcon() {
        return icon;
    }

    public MainController.IConsoleBuilder getConsoleBuilder() {
        return consoleBuilder;
    }

    public static void postSyncComplete(String libUUID) {
        // Appends the current date and time in the default locale's format inside spaced
        // parentheses, giving "<sync complete text> ( <date time> )".
        MementoApp.postEvent(new LibraryOperationEvent(libUUID, new Image(LibraryOperationEvent.class.getResourceAsStream("/images/toolbar/ok-16.png")), CommonStrings.getString("status_sync_complete") + " ( " + DateFormat.getDateTimeInstance().format(new Date()) + " )"));
    }

    public static void postSyncError(String libUUID, String message) {
        // The error text is the localized prefix, a period and a space, then the given message.
        MementoApp.postEvent(new LibraryOperationEvent(libUUID, new Image(LibraryOperationEvent.class.getResourceAsStream("/images/toolbar/error-16.png")), CommonStrings.getString("sync_error") + ". " + message));
    }

    public static void postHaveSyncUpdateErrors(String libUUID, Map<String, String> errors) {
        LibraryOperationEvent operationEvent = new LibraryOperationEvent(libUUID, new Image(LibraryOperationEvent.class.getResourceAsStream("/images/toolbar/error-16.png")),
                CommonStrings.getString("sync_error.entries"));
        // Only this helper sets consoleBuilder. Events from the constructors and the other helpers
        // return null from getConsoleBuilder.
        operationEvent.consoleBuilder = new CloudPushErrorConsoleBuilder(errors, libUUID);
        MementoApp.postEvent(operationEvent);
    }
}
