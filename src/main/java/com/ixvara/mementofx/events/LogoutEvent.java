/*
 * Has no fields, so listeners react to the event type alone.
 */
package com.ixvara.mementofx.events;

public class LogoutEvent {
}
