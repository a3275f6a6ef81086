/*
 * Serves as the global object of a Rhino script run for one library: it exposes Java methods such
 * as log, entry, lib, http and arg as script functions, registers the host classes scripts may
 * construct, and builds the JS wrappers for the current library, entry and field. Callers set the
 * entry, field and permissions. TriggersManager.run then passes the scope to initStandardObjects
 * and calls init, which must come before any script is evaluated. Scripts report back through two
 * shared flags: cancel vetoes the event, and needPush asks the manager to push entries afterwards.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.script.js.IJsPermissionsChecker;
import com.ixvara.droidbase.script.js.IJsPermissionsCheckerGetter;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.droidbase.script.js.JsFile;
import com.ixvara.droidbase.script.js.JsHttp;
import com.ixvara.droidbase.script.js.JsHttpResult;
import com.ixvara.droidbase.script.js.JsSystem;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ShowNotificationEvent;
import com.ixvara.mementofx.script.JSEmail;
import com.ixvara.mementofx.script.JsHttpRequestFactoryImpl;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.triggers.objects.JSEntryField;
import com.ixvara.mementofx.triggers.objects.JSLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class TriggerScriptScope extends ScriptableObject implements IJsPermissionsCheckerGetter {
	public static final Logger log = Logger.getLogger(TriggerScriptScope.class.getName());
	private LocalLibrary library;

	/**
	 * Set by the script through cancel() and reset to false by initObjects on every init, so it
	 * reflects only the latest script run.
	 */
	private boolean cancel;
	private JsSystem jsSystem;
	protected JSLibrary jsLibrary;
	private Entry entry;
	private EntryField entryField;
	private JSEntryField jsEntryField;
	/**
	 * Passed on to the JSEntry built in initObjects.
	 */
	private boolean entryPersist;
	private JSEntry jsEntry;
	private boolean needPush;
	/**
	 * Action arguments keyed by their template title, trimmed and lower-cased; filled by addArgs
	 * and read by arg.
	 */
	private Map<String, EntryField> args = new HashMap<>();

	/**
	 * Stays null until a caller or TriggersManager.run sets it; checkPermission and the checker
	 * from getPermissionsChecker read it while the script runs.
	 */
	private TriggersPermissions permissions;

	public TriggerScriptScope(LocalLibrary library){
		this.library = library;
	}

	public TriggerScriptScope setEntry(Entry entry){
		return setEntry(entry, true);
	}

	/**
	 * Drops any existing entry wrapper; a new one is built only when initObjects runs, so entry()
	 * returns null between this call and init.
	 */
	public TriggerScriptScope setEntry(Entry entry, boolean persist) {
		this.entry = entry;
		this.entryPersist = persist;
		jsEntry = null;
		return this;
	}

	/**
	 * The field wrapper is rebuilt in initObjects, and only if an entry is also set.
	 */
	public TriggerScriptScope setField(EntryField field){
		this.entryField = field;
		jsEntryField = null;
		return this;
	}

	public TriggersPermissions getPermissions() {
		return permissions;
	}

	public TriggerScriptScope setPermissions(TriggersPermissions permissions) {
		this.permissions = permissions;
		return this;
	}

	@Override
	public IJsPermissionsChecker getPermissionsChecker() {
		// The checker ignores the file argument: read or write access is granted for every file or
		// for none, according to the permission flags.
		return new IJsPermissionsChecker() {
			@Override
			public boolean canRead(File file) {
				return permissions.isFileRead();
			}

			@Override
			public boolean canWrite(File file) {
				return permissions.isFileWrite();
			}

			@Override
			public boolean canNetwork() {
				return permissions.isNetwork();
			}
		};
	}

	public LocalLibrary getLibrary() {
		return library;
	}

	@Override
	public String getClassName() {
		return "global";
	}

	/**
	 * Order matters: global functions are defined first, then host classes on the given scope,
	 * then the wrappers, which also clears the cancel and push flags.
	 */
	public void init(Scriptable scope){
		List<String> functions = getSupportFunctions();
		// DONTENUM keeps these functions out of for-in loops over the global object.
		defineFunctionProperties(functions.toArray(new String[functions.size()]), TriggerScriptScope.class, DONTENUM);
		defineClasses(scope);
		initObjects();
	}

	protected JSEntry createJSEntry() {
		return new JSEntry();
	}

	protected void initObjects() {
		jsLibrary = new JSLibrary();
		// Each wrapper is parented to this scope and takes its prototype from it, so it works
		// inside scripts run here.
		ScriptRuntime.setObjectProtoAndParent(jsLibrary, this);
		jsLibrary.init(library);

		if (entry != null) {
			jsEntry = createJSEntry();
			ScriptRuntime.setObjectProtoAndParent(jsEntry, this);
			jsEntry.init(entry); jsEntry.setPersist(entryPersist);
		} else {
			jsEntry = null;
		}

		if (entryField != null && jsEntry != null){
			jsEntryField = new JSEntryField();
			ScriptRuntime.setObjectProtoAndParent(jsEntryField, this);
			jsEntryField.init(jsEntry, entryField);
		} else {
			jsEntryField = null;
		}
		cancel = false; needPush = false;
	}

	public boolean isNeedPush() {
		return needPush;
	}

	public void setNeedPush(boolean needPush) {
		this.needPush = needPush;
	}

	private List<String> getSupportFunctions(){
		return Arrays.asList("log", "message", "system", "cancel", "http", "file", "guid",
				"lib", "entry", "libByName", "entryDefault", "exit", "arg", "email", "user", "field");
	}
	/**
	 * Returns a new mutable list on each call, which WidgetScriptScope appends UI classes to.
	 */
	protected List<Class<? extends Scriptable>> getSupportClasses(){
		ArrayList<Class<? extends Scriptable>> result = new ArrayList<Class<? extends Scriptable>>();
		result.add(JsFile.class);
		result.add(JsSystem.class);
		result.add(JsHttp.class);
		result.add(JSEmail.class);
		result.add(JsHttpResult.class);
		result.add(JSLibrary.class);
		result.add(JSEntry.class);
		result.add(JSContacts.class);
		result.add(JSGeolocations.class);
		result.add(JSUsers.class);
		result.add(JSListItem.class);
		result.add(JSEntryField.class);
		return result;
	}
	private void defineClasses(Scriptable scope) {
		try {
			for (Class<? extends Scriptable> sc : getSupportClasses()) {
				// A failure to register any class aborts init as an unchecked exception, which
				// TriggersManager.run catches.
				ScriptableObject.defineClass(scope, sc, false, true);
			}
		} catch (Exception e){
			throw new RuntimeException(e);
		}
	}

	public void log(String message){
		log.info(message);
	}

	public void message(final String message){
		// Hands the notification to the JavaFX application thread, because scripts may run on the
		// trigger executor thread.
		Platform.runLater(()-> MementoApp.postEvent(new ShowNotificationEvent(message)));
	}

	public String guid(){
		return UUID.randomUUID().toString();
	}

	public JSLibrary lib(){
		return jsLibrary;
	}

	public JSEntry entry(){
		return jsEntry;
	}

	public JSEntryField field() {
		return jsEntryField;
	}

	public JsSystem system(){
		// Created lazily once per scope object and reused afterwards, unlike http, email and file,
		// which return a fresh object on each call.
		if (jsSystem == null) {
			jsSystem = new JsSystem();
			jsSystem.init(System.getProperty("os.name"), MementoAPI.GET.getUserName());
			ScriptRuntime.setObjectProtoAndParent(jsSystem, this);
		}
		return jsSystem;
	}

	public JsHttp http(){
		// Requests are labelled with "Memento/" followed by the app's version property.
		JsHttp jsHttp = new JsHttp()
				.setRequestFactory(new JsHttpRequestFactoryImpl("Memento/" + MementoApp.app.getProperties().getProperty("version")));
		ScriptRuntime.setObjectProtoAndParent(jsHttp, this);
		return jsHttp;
	}

	public JSEmail email(){
		JSEmail jsEmail = new JSEmail();
		ScriptRuntime.setObjectProtoAndParent(jsEmail, this);
		return jsEmail;
	}

	public JsFile file(String name){
		JsFile file = new JsFile(name);
		ScriptRuntime.setObjectProtoAndParent(file, this);
		return file;
	}

	public void cancel(){
		cancel = true;
	}

	public boolean isCancel(){
		return cancel;
	}


	/**
	 * Matches titles case-insensitively and wraps the first match after checkPermission; returns
	 * null to the script when no title matches.
	 */
	public JSLibrary libByName(String name) {
		Collection<LocalLibrary> libs = Database.DB.libraries().values();
		for (LocalLibrary l : libs){
			if (l.getTitle().equalsIgnoreCase(name)){
				checkPermission(l);
				JSLibrary lib = new JSLibrary();
				ScriptRuntime.setObjectProtoAndParent(lib, this);
				lib.init(l);
				return lib;
			}
		}
		return null;
	}

	protected void checkPermission(LocalLibrary l) {
		// Access passes when all libraries are allowed, when l is this scope's own library, or
		// when its uuid is listed; otherwise the script gets a PermissionError naming the library.
		if (permissions.isLibraries()) return;
		if (l.getUuid().equals(this.library.getUuid())) return;
		if (!permissions.getLibrariesIds().contains(l.getUuid())) {
			throw ScriptRuntime.constructError("PermissionError",
					"Can't access to " + l.getTitle());
		}
	}

	/**
	 * Returns the same wrapper as entry().
	 */
	public JSEntry entryDefault() {
		return jsEntry;
	}

	/**
	 * Thrown by exit() to stop the script; TriggersManager.evaluateScript catches it and returns
	 * null, so the run is not logged as a failure.
	 */
	static class ExitError extends Error{ }
	public void exit(){
		throw new ExitError();
	}

	public Object arg(String name){
		// Lookup is case-insensitive: a field titled " Amount " is stored as "amount", so
		// arg("AMOUNT") finds it. An unknown name raises a not-found error in the script.
		EntryField arg = args.get(name.toLowerCase());
		if (arg == null) throw ScriptRuntime.notFoundError(this, name);
		// The field template's controller turns the stored value into a script value.
		return arg.getTemplate().getController().getJavaScriptValue(arg, this);
	}


	public void addArgs(Collection<EntryField> fields) {
		// A later field with the same normalized title replaces an earlier one.
		fields.forEach(f-> args.put(f.getTemplate().getTitle().trim().toLowerCase(), f));
	}

	public JSUsers user() {
		JSUsers user = new JSUsers();
		// Builds a new wrapper on each call from the profile of the current user name.
		user.init(Database.DB.getUserProfile(MementoAPI.GET.getUserName()));
		ScriptRuntime.setObjectProtoAndParent(user, this);
		return user;
	}
}
