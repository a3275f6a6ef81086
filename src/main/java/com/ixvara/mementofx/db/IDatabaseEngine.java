/*
 * An interface that declares no members, so implementing it requires no methods.
 */
package com.ixvara.mementofx.db;

public interface IDatabaseEngine {
}
