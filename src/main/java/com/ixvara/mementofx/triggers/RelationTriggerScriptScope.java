/*
 * A script scope for triggers on an entry reached through a relation field. Scripts can read the
 * master entry, the master's field value for the template, and the master's library. attr and
 * setAttr pass through to an optional attributes source. initObjects must run before masterField
 * or masterEntry, because it creates the master entry wrapper.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.script.RelationAttributesScriptSource;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.triggers.objects.JSLibrary;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class RelationTriggerScriptScope extends TriggerScriptScope {
  private FieldTemplate masterTemplate;
  private Entry masterItem;
  private JSEntry jsMasterItem;

  private RelationAttributesScriptSource attributesScriptSource;

  public RelationTriggerScriptScope(LocalLibrary lib, Entry masterItem, FieldTemplate masterTemplate) {
    super(lib);
    this.masterItem = masterItem;
    this.masterTemplate = masterTemplate;
  }

  @Override
  protected void initObjects() {
    super.initObjects();

    jsMasterItem = new JSEntry();
    // The wrapper's prototype and parent are set to this scope before it is initialised with the
    // master item.
    ScriptRuntime.setObjectProtoAndParent(jsMasterItem, this);
    jsMasterItem.init(masterItem);
  }

  public Object masterField() {
    // The field is looked up by the template's title on the master entry wrapper.
    return jsMasterItem.field(masterTemplate.getTitle());
  }

  public JSEntry masterEntry() {
    return jsMasterItem;
  }

  public JSLibrary masterLib() {
    // A new library wrapper is made on each call, from the library found by the master entry's
    // library UUID.
    JSLibrary lib = new JSLibrary();
    ScriptRuntime.setObjectProtoAndParent(lib, this);
    lib.init(Database.DB.libraries().get(masterItem.getLibUUID()));
    return lib;
  }

  @Override
  public void init(Scriptable scope) {
    // All five names are exposed to scripts, non-enumerable, including the three methods without
    // the JSFunction annotation.
    defineFunctionProperties(new String[]{"masterEntry", "masterField", "attr", "setAttr", "masterLib"},
        RelationTriggerScriptScope.class, ScriptableObject.DONTENUM);
    super.init(scope);
  }

  public RelationTriggerScriptScope setAttributesScriptSource(RelationAttributesScriptSource attributesScriptSource) {
    this.attributesScriptSource = attributesScriptSource;
    return this;
  }

  @JSFunction
  public Object attr(String name) {
    // Without an attributes source, scripts get a JavaScript TypeError.
    if (attributesScriptSource != null) {
      return attributesScriptSource.get(this, entry().getEntry(), name);
    }
    throw ScriptRuntime.typeError("This entry instance does not support attr method");
  }

  @JSFunction
  public void setAttr(String name, Object value) {
    // Writing also needs the source to report that it supports set. Otherwise the call throws the
    // same kind of TypeError.
    if (attributesScriptSource != null && attributesScriptSource.isSupportSet()) {
      attributesScriptSource.set(this, entry().getEntry(), name, value);
      return;
    }
    throw ScriptRuntime.typeError("This entry instance does not support setAttr method");
  }
}
