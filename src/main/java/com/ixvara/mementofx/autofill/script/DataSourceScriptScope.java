/*
 * Adds a script-callable result(object, extraFunction) function to the trigger script scope, so a
 * data-source script can hand back its search results and an optional detail function. Both are
 * read through the getters after a run.
 */
package com.ixvara.mementofx.autofill.script;

import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.triggers.TriggerScriptScope;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DataSourceScriptScope extends TriggerScriptScope {
  private ScriptableObject result;
  private Function extraFunction;

  public DataSourceScriptScope(LocalLibrary library) {
    super(library);
  }

  public void result(ScriptableObject object, Function extraFunction) {
    this.result = object;
    this.extraFunction = extraFunction;
  }

  public ScriptableObject getResult() {
    return result;
  }

  public Function getExtraFunction() {
    return extraFunction;
  }

  @Override
  public void init(Scriptable scriptable) {
    // Attribute 2 is ScriptableObject.DONTENUM, so result is callable from script but not
    // enumerated among the scope's properties.
    defineFunctionProperties(new String[]{"result"}, DataSourceScriptScope.class, 2);
    super.init(scriptable);
  }

  @Override
  protected void initObjects() {
    super.initObjects();
    // Clearing both fields here means a run that never calls result leaves null rather than the
    // previous run's values.
    result = null;
    extraFunction = null;
  }
}
