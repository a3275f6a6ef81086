/*
 * Computes a script's result and writes it into the given entry.
 */
package com.ixvara.mementofx.script;

import com.ixvara.mementofx.db.models.Entry;

public interface IScriptEvaluator {
    void evaluate(Entry e);

}
