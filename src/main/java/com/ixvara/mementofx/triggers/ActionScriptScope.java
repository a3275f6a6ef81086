/*
 * A trigger script scope for actions run on a set of chosen entries. It adds a selectedEntries
 * function that gives scripts those entries as wrapped JS entry objects.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.objects.JSEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class ActionScriptScope extends TriggerScriptScope {
  private List<Entry> selectedEntries = new ArrayList<>();
  private ScriptableList jsSelectedEntries;

  public ActionScriptScope(LocalLibrary library) {
    super(library);
  }

  /**
   * The selection is copied into a new list, so later changes to the caller's collection do not
   * reach the scope. Call it before the first selectedEntries() call, because that result is
   * cached.
   */
  public ActionScriptScope setSelectedEntries(Collection<Entry> selectedEntries) {
    this.selectedEntries = new ArrayList<>(selectedEntries);
    return this;
  }

  @Override
  public void init(Scriptable scope) {
    // The function is registered as non-enumerable before the parent's init, alongside whatever
    // the parent defines.
    defineFunctionProperties(new String[]{"selectedEntries"}, ActionScriptScope.class, ScriptableObject.DONTENUM);
    super.init(scope);
  }

  @JSFunction
  public ScriptableList selectedEntries() {
    // The wrapper list is built once and then cached, so every call returns the same list. An
    // empty selection gives an empty list.
    if (jsSelectedEntries == null) {
      jsSelectedEntries = new ScriptableList(this, selectedEntries.stream().map(
          e -> { return JSEntry.create(e, this); }).collect(Collectors.toList()));
    }

    return jsSelectedEntries;
  }
}
