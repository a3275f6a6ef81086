/*
 * Single shared registry that loads each library's triggers from its options, selects those
 * matching an event, moment or action context, and runs them in Rhino against a
 * TriggerScriptScope. run prepares the context and lets the scope install its globals. It then
 * applies permissions and evaluates the referenced JS libraries, the library's common scripts and
 * finally the trigger script, all in one scope, so later code sees earlier definitions. Parsed
 * triggers, compiled JS libraries and permissions are cached per key until cleared, and async
 * events go through a single-thread executor. Script failures are returned as values, not thrown.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.ActionArgumentsDialog;
import com.ixvara.mementofx.script.ActionScriptAttributes;
import com.ixvara.mementofx.script.ScriptDownloader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Task;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

public enum TriggersManager {
	INSTANCE;
	private static final Logger log = Logger.getLogger(MementoApp.class.getName());

	/**
	 * Parsed trigger lists per library uuid, filled on first use and dropped by clearCache; edits
	 * to a library's triggers are seen only after clearing.
	 */
	private Map<String, List<Trigger>> triggersCache = new ConcurrentHashMap<String, List<Trigger>>();
	/**
	 * Only permissions that were found or saved are cached; the deny-all default is rebuilt on
	 * each miss.
	 */
	private Map<String, TriggersPermissions> permissionsMap = new ConcurrentHashMap<String, TriggersPermissions>();

	private ScriptDownloader scriptDownloader = new ScriptDownloader();

	public List<Trigger> getLibraryTriggers(String libUUID){
		List<Trigger> triggers = triggersCache.get(libUUID);
		if (triggers == null) {
			LocalLibrary library = Database.DB.libraries().get(libUUID);
			triggers = Trigger.fromJson(library.getOptions().mTriggers);
			triggersCache.put(libUUID, triggers);
		}
		return triggers;
	}

	public List<Trigger> getLibraryActions(String libUUID, TriggerMoments context){
		// Keeps enabled action triggers whose moment string equals the context's enum name.
		return getLibraryTriggers(libUUID).stream()
				.filter(Trigger::isEnabled)
				.filter(Trigger::isAction)
				.filter(t -> context.name().equals(t.getMoment()))
				.collect(Collectors.toList());
	}

	public List<Trigger> getLibraryActions(String libUUID, TriggerMoments context, Entry entry){
		return getLibraryActions(libUUID, context).stream()
		.filter(a->  filterLibraryAction(a, entry))
		.collect(Collectors.toList());
	}

	public boolean filterLibraryAction(Trigger a, Entry entry){
		if (a.getFilter() != null){
			// The filter is built against a map from template uuid to template, taken from the
			// entry's own fields. The action is kept only if filtering a one-entry list still
			// returns the entry, and it is always kept when there is no filter or none could be
			// built.
			LibraryFilter filter = LibraryFilter.scriptFilter(a,
				entry.getFields().stream().map(EntryField::getTemplate).collect(
					Collectors.toMap(FieldTemplate::getUuid, t-> t)));
			if (filter != null){
				return !filter.filter(Collections.singletonList(entry)).isEmpty();
			}
		}
		return true;
	}

	public void clearCache(String libUUID){
		triggersCache.remove(libUUID);
	}

	public boolean event(TriggerEvents event, TriggerMoments moment, TriggerScriptScope eventScope){
		List<Trigger> triggers = getLibraryTriggers(eventScope.getLibrary().getUuid());
		boolean cancel = false;
		// Every matching trigger runs even after one cancels. Because init resets cancel, the flag
		// is checked after each run: if the second of three triggers cancels, all three still run
		// and the event returns false.
		for (Trigger trigger : triggers) {
			if (trigger.isEnabled() && moment.name().equals(trigger.getMoment())
					&& event.name().equals(trigger.getEvent())) {
				run(eventScope, trigger);
				if (eventScope.isCancel()){
					cancel = true;
				}
			}
		}
		return !cancel;
	}

	public void eventAsync(final TriggerEvents event, final TriggerMoments moment, final TriggerScriptScope eventScope){
		// The single-thread executor runs queued events one at a time in submission order; the
		// boolean result is discarded.
		triggerExecutor.execute(()-> event(event, moment, eventScope));
	}

	public ExecutorService triggerExecutor = Executors.newSingleThreadExecutor();

	public Object run(TriggerScriptScope eventScope, final Trigger trigger){
		return run(eventScope, trigger, null, null);
	}

	public Object run(TriggerScriptScope eventScope, final Trigger trigger, Map<String, Object> globalVars, List<Trigger> sharedScripts){
		long start = System.currentTimeMillis();

		Context jsContext = Context.enter();
		// Optimization level -1 selects Rhino's interpreter instead of compiling to bytecode.
		jsContext.setOptimizationLevel(-1);
		jsContext.setLanguageVersion(Context.VERSION_ES6);
		try {
			// The scope object becomes the global and receives the standard JS objects before init
			// adds its own functions and classes.
			Scriptable scope = jsContext.initStandardObjects(eventScope);
			// Java strings and numbers returned to scripts arrive as JS primitives, not wrapped
			// Java objects.
			jsContext.getWrapFactory().setJavaPrimitiveWrap(false);
			eventScope.init(scope);

			if (globalVars != null){
				for (Map.Entry<String, Object> e : globalVars.entrySet()) {
					// Global variables are set after init, so a name equal to a built-in function
					// replaces that function for this run.
					scope.put(e.getKey(), scope, e.getValue());
				}
			}

			// Permissions preset by the caller are kept; otherwise the library's stored ones
			// apply.
			if (eventScope.getPermissions() == null){
				eventScope.setPermissions(getPermissions(eventScope.getLibrary().getUuid()));
			}

			ArrayList<String> jsLibs = trigger.getJsLibs();
			if (jsLibs != null) {
				for (String lib : jsLibs) {
					evaluateLibrary(jsContext, scope, lib);
				}
			}

			// A list of shared scripts supplied by the caller replaces the library's enabled
			// common triggers.
			evaluateCommons(sharedScripts == null ? getCommons(eventScope.getLibrary().getUuid()) : sharedScripts,
							eventScope, jsContext, scope);
			Object res = evaluateScript(trigger, jsContext, scope);

			// A push starts only after the main script has completed without throwing.
			if (eventScope.isNeedPush()){
				new PushEntriesService(eventScope.getLibrary().getUuid()).start();
			}

			TriggerScriptScope.log.info("Successfully executed script " +trigger.getName() + " for " +
					(System.currentTimeMillis() - start) + " ms");
			return res;
		} catch (Throwable e) {
			TriggerScriptScope.log.log(Level.WARNING, "Can't execute script " + trigger.getName(), e);
			// Any failure, including one from init or a JS library, is logged and returned as the
			// result, so callers must check the result's type.
			return e;
		}
	}

	private Object evaluateScript(Trigger trigger, Context jsContext, Scriptable scope) {
		try {
			return jsContext.evaluateString(scope, trigger.getScript(), trigger.getName() + ".js", 1, null);
		} catch (TriggerScriptScope.ExitError ignored){
			return null;
		}
	}

	public void stop() {
		triggerExecutor.shutdown();
	}

	/**
	 * Compiled JS libraries by name, kept across runs until clearScriptLibraryCache removes them.
	 */
	private Map<String, Script> libScriptCache = new HashMap<>();

	protected void evaluateLibrary(Context jsContext, Scriptable scope, String lib) throws IOException {
		Script script = libScriptCache.get(lib);
		if (script == null) {
			InputStreamReader isr;
			// Names starting with "http" are downloaded; others are read from the /js/ classpath
			// folder. Each is compiled once, then executed into every run's scope.
			if (lib.startsWith("http")){
				isr = scriptDownloader.getScriptReader(lib);
			}
			else {
				isr = new InputStreamReader(getClass().getResourceAsStream("/js/" + lib));
			}
			script = jsContext.compileReader(isr, lib, 1, null);
			isr.close();
			libScriptCache.put(lib, script);
		}
		script.exec(jsContext, scope);
	}

	private void evaluateCommons(List<Trigger> commons, TriggerScriptScope eventScope,
							Context jsContext, Scriptable scope) {
		for (Trigger common : commons) {
			jsContext.evaluateString(scope, common.getScript(), common.getName() + ".js", 1, null);
		}
	}

	public List<Trigger> getCommons(String libraryId) {
		return getLibraryTriggers(libraryId).stream()
				.filter(Trigger::isCommon)
				.filter(Trigger::isEnabled)
				.collect(Collectors.toList());
	}

	public TriggersPermissions getPermissions(String libUUID){
		TriggersPermissions permission = permissionsMap.get(libUUID);
		if (permission != null) return permission;
		// Parses the stored JSON for this library.
		permission = TriggersPermissions.fromJson(Database.DB.triggerPermissions().get(libUUID));
		if (permission != null) {
			permissionsMap.put(libUUID, permission);
			return permission;
		}
		// With nothing stored, scripts get a deny-all permission set.
		return TriggersPermissions.createDenyAll();
	}

	public void savePermissions(String libUUID, TriggersPermissions permissions){
		permissionsMap.put(libUUID, permissions);
		Database.DB.triggerPermissions().put(libUUID, permissions.toJson());
		// Committed at once so the saved permissions persist.
		Database.DB.commit();
	}

	public Optional<Task> createScriptActionTask(final TriggerScriptScope scriptScope,
										final Trigger action) {
		ActionScriptAttributes attr = ActionScriptAttributes.get(action);
		// The arguments dialog is shown only for actions that declare arguments; closing it
		// without a result returns empty, and no task is created.
		final ActionArgumentsDialog argumentsDialog = attr.isHaveArguments() ?
				new ActionArgumentsDialog(scriptScope.getLibrary(), action,
						attr.getArgumentsTemplates()) : null;

		if (argumentsDialog != null){
			Optional<Collection<EntryField>> argumentFields =  argumentsDialog.showAndWait();
			if (!argumentFields.isPresent()) return Optional.empty();
			scriptScope.addArgs(argumentFields.get());
		}

		return Optional.of(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				runActionScript();
				return null;
			}

			private void runActionScript() throws InterruptedException {
				INSTANCE.run(scriptScope, action);
				// When the script cancels and arguments exist, the dialog is cleared and shown
				// again, and the script reruns with the new values. This repeats until the script
				// stops cancelling; dismissing the dialog fails the task with
				// InterruptedException.
				if (scriptScope.isCancel() && argumentsDialog != null){
					argumentsDialog.setResult(null);
					Optional<Collection<EntryField>> argumentFields =  argumentsDialog.showAndWait();
					if (!argumentFields.isPresent()) throw new InterruptedException();
					scriptScope.addArgs(argumentFields.get());
					runActionScript();
				}
			}
		});
	}

	public void clearScriptLibraryCache(String lib){
		libScriptCache.remove(lib);
	}

	public boolean isNotHaveTriggerFor(LocalLibrary library, TriggerEvents events, TriggerMoments moments) {
		List<Trigger> triggers = getLibraryTriggers(library.getUuid());
		for (Trigger t : triggers){
			// Disabled triggers count here too, unlike in event.
			if (events.name().equals(t.getEvent()) && moments.name().equals(t.getMoment())){
				return false;
			}
		}
		return true;
	}

}
