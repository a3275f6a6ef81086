package com.ixvara.droidbase.script.js;

import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.TopLevel;

/**
 * A Java list handed to scripts as a JavaScript array, so scripts get length, indexing and the
 * Array methods. The items are copied; later changes to the list do not reach the script.
 */
public class ScriptableList extends NativeArray {

    public ScriptableList(Scriptable scope, List<Object> items) {
        super(items.toArray());
        // Without the Array prototype the object would lack the Array methods. The scope must lead
        // to a top level that holds the Array built-in.
        ScriptRuntime.setBuiltinProtoAndParent(this, scope, TopLevel.Builtins.Array);
    }
}
