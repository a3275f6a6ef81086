/*
 * A result with only the base status, headers and error; any body is ignored.
 */
package com.ixvara.memento.client.results;

public class GetLibraryResult extends MementoResultBase {
}
