/*
 * Extends the trigger scope for widget scripts: it adds a ui() global and the UI view classes, and
 * applies a library filter to the library wrapper once the base objects are built. Each instance
 * gets a random id and holds a nodesValues map and an initialized flag for its caller.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.script.js.ui.JsUI;
import com.ixvara.droidbase.script.js.ui.JsUIButton;
import com.ixvara.droidbase.script.js.ui.JsUICheckbox;
import com.ixvara.droidbase.script.js.ui.JsUIChoiceBox;
import com.ixvara.droidbase.script.js.ui.JsUIImage;
import com.ixvara.droidbase.script.js.ui.JsUILayout;
import com.ixvara.droidbase.script.js.ui.JsUIPages;
import com.ixvara.droidbase.script.js.ui.JsUIText;
import com.ixvara.droidbase.script.js.ui.JsUITextEditor;
import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;

public class WidgetScriptScope extends TriggerScriptScope {
	private LibraryFilter filter;
	private boolean initialized = false;
	private JsUI jsUI;

	public Map<String, Object> nodesValues = new HashMap<>();
	public final String id;

	public WidgetScriptScope(LocalLibrary library, LibraryFilter filter){
		super(library);
		this.filter = filter;
		id = UUID.randomUUID().toString();
	}

	public void setFilter(LibraryFilter filter){
		this.filter = filter;
	}

	/**
	 * Converts a run result for display: an exception becomes its message, a UI view passes
	 * through, and anything else follows JS string rules, so a script ending in 42 gives "42".
	 */
	public Object javaResult(Object result){
		if (result instanceof Exception) return ((Exception) result).getLocalizedMessage();
		if (result instanceof JsUIView) return result;

		return Context.toString(result);
	}

	@Override
	protected void initObjects() {
		super.initObjects();
		// Must follow super.initObjects, which creates the jsLibrary this filter is applied to.
		this.jsLibrary.setFilter(this.filter);
	}

	public void init(Scriptable scope){
		// Defined before super.init, alongside the base functions.
		defineFunctionProperties(new String[]{"ui"}, WidgetScriptScope.class, DONTENUM);
		super.init(scope);
	}

	@JSFunction
	public JsUI ui(){
		// One JsUI per scope, kept across runs so that onStart can reach it.
		if (jsUI == null){
			jsUI = new JsUI();
			ScriptRuntime.setObjectProtoAndParent(jsUI, this);
		}
		return jsUI;
	}

	protected List<Class<? extends Scriptable>> getSupportClasses(){
		List<Class<? extends Scriptable>> classes = super.getSupportClasses();
		classes.add(JsUI.class);
		classes.add(JsUIView.class);
		classes.add(JsUIText.class);
		classes.add(JsUIButton.class);
		classes.add(JsUITextEditor.class);
		classes.add(JsUILayout.class);
		classes.add(JsUICheckbox.class);
		classes.add(JsUIImage.class);
		classes.add(JsUIChoiceBox.class);
		classes.add(JsUIPages.class);

		return classes;
	}

	public void onStart(){
		// Does nothing until a script has called ui().
		if (jsUI != null){
			jsUI.onStart();
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
}
