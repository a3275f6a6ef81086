package com.ixvara.mementofx.events;

/**
 * Event asking the open library view to show a short notification text, e.g. a script message.
 */
public class ShowNotificationEvent {
    private String message;

    /**
     * The message is kept as given, with no check for null or empty.
     */
    public ShowNotificationEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
