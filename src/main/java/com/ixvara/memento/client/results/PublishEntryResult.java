/*
 * A result that keeps the base status, headers and error and ignores any body.
 */
package com.ixvara.memento.client.results;

public class PublishEntryResult extends MementoResultBase {
}
