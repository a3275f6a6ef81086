/*
 * Evaluates one calculated field's JavaScript expression with Rhino and stores the result back
 * into that field. Construction enters a Rhino context in interpreted ES6 mode and builds a scope
 * whose global object exposes field() and entry(), along with the Entry, contacts, geolocation,
 * users and list item classes. Each evaluate call first points the scope at the entry, then runs
 * any listed libraries not yet executed in this scope, and then evaluates the expression; an error
 * becomes the field's text. Compiled library scripts are shared by all instances through a static
 * cache.
 */
package com.ixvara.mementofx.script;

import com.google.api.client.util.Base64;
import com.ixvara.droidbase.script.js.JSGeolocations;
import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.triggers.objects.JSContacts;
import com.ixvara.mementofx.triggers.objects.JSEntryBase;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JavaScriptFieldEvaluator implements IScriptEvaluator {
    private static final Logger log = Logger.getLogger(JavaScriptFieldEvaluator.class.getName());
    private FieldTemplate calcTemplate;
    private CalcOptions calcOptions;
    private Context jsContext;
    /**
     * Names of libraries already executed in this scope. It is reset whenever the scope is
     * rebuilt, so a new scope runs them again.
     */
    private HashSet<String> loadedLibraries;
    private ScriptScope entryScope;
    private Scriptable scope;

    public JavaScriptFieldEvaluator(FieldTemplate calcTemplate) {
        this.calcTemplate = calcTemplate;
        this.calcOptions = CalcOptions.fromTemplate(calcTemplate);
        // Context.enter attaches the context to the calling thread. Later compile and evaluate
        // calls go through this same context.
        jsContext = Context.enter();
        // Optimization level -1 makes Rhino interpret scripts instead of compiling them to
        // bytecode.
        jsContext.setOptimizationLevel(-1);
        // ES6 language level
        jsContext.setLanguageVersion(Context.VERSION_ES6);
        createScope(jsContext);
    }

    protected void createScope(Context jsContext) {
        loadedLibraries = new HashSet<>();
        entryScope = new ScriptScope();
        // entryScope becomes the global object, so scripts can call its field and entry functions
        // without a prefix.
        scope = jsContext.initStandardObjects(entryScope);
        // Java strings, numbers and booleans returned to scripts arrive as JS primitives, not as
        // wrapped Java objects.
        jsContext.getWrapFactory().setJavaPrimitiveWrap(false);
        String[] names = { "field", "entry" };
        // Publishes ScriptScope's Java methods field and entry as global functions. DONTENUM keeps
        // them out of enumerations of the global object.
        entryScope.defineFunctionProperties(names, ScriptScope.class, ScriptableObject.DONTENUM);
        try {
            // Errors from defineClass are rethrown unchecked, so construction fails as a whole.
            ScriptableObject.defineClass(scope, JSEntryReadOnly.class);
            ScriptableObject.defineClass(scope, JSContacts.class);
            ScriptableObject.defineClass(scope, JSGeolocations.class);
            ScriptableObject.defineClass(scope, JSUsers.class);
            ScriptableObject.defineClass(scope, JSListItem.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The script's global object. option must be called before field or entry, because jsEntry
     * stays null until then.
     */
    public static class ScriptScope extends ScriptableObject {
        private JSEntryReadOnly jsEntry;

        public void option(Entry entry) {
            jsEntry = new JSEntryReadOnly();
            jsEntry.option(entry);
            // Links the wrapper to the global scope so it inherits the standard prototypes; prev
            // and linksFrom later reach that scope through getParentScope.
            ScriptRuntime.setObjectProtoAndParent(jsEntry, this);
        }
        @Override
        public String getClassName() {
            return "global";
        }

        public Object field(String name) {
            return jsEntry.field(name);
        }

        public JSEntryReadOnly entry() {
            return jsEntry;
        }
    }

    public static class JSEntryReadOnly extends JSEntryBase {
        private Entry entry;
        private String id;
        private String author;
        private Date creationTime;
        private JSEntryReadOnly prev;

        public void option(Entry entry) {
            this.entry = entry;
            this.id = entry.getUUID();
            this.author = entry.getAuthor();
            this.creationTime = entry.getCreationTime();
        }

        @Override
        public String getClassName() {
            return "Entry";
        }

        @JSFunction
        public Object field(String name) {
            EntryField field = entry.getFieldByName(name);
            // A missing field gives the text "<name> not found" instead of throwing. For example,
            // field("Price") on an entry without that field returns "Price not found".
            return field != null ? field.getTemplate().getController().getJavaScriptValue(field, this) : name + " not found";
        }

        @JSFunction
        public Object attr(String name) {
            if (attributesScriptSource != null) {
                // attributesScriptSource comes from JSEntryBase. Without it, the script receives a
                // JS TypeError.
                return attributesScriptSource.get(this, entry, name);
            }
            throw ScriptRuntime.typeError("This entry instance does not support attr method");
        }

        @JSGetter
        public String id() {
            // The UUID's bytes are exposed as URL-safe Base64, and the getter gives null when the
            // entry has no UUID.
            return this.id != null ? Base64.encodeBase64URLSafeString(this.id.getBytes()) : null;
        }

        @JSGetter
        public String author() {
            return this.author;
        }

        @JSGetter
        public Date creationTime() {
            return this.creationTime;
        }

        /**
         * Looks for the entry with the same library and status that has the latest creation time
         * strictly before this one. For example, with times 100, 200 and 300 and this entry at
         * 250, it picks 200. A match is cached; when none is found, null is returned and the
         * search runs again on the next call.
         */
        @JSFunction
        public JSEntryReadOnly prev() {
            if (prev == null) {
                List<EntryModel3> entries = Database.DB.entries(entry.getLibUUID()).values().stream()
                        .filter(e -> e.getStatus() == entry.getStatus())
                        .sorted((o1, o2) -> -Long.compare(o1.mCreateTime, o2.mCreateTime))
                        .collect(Collectors.toList());
                EntryModel3 prevModel = null;
                for(EntryModel3 e : entries) {
                    if (e.mCreateTime < creationTime.getTime() && (prevModel == null || prevModel.mCreateTime < e.mCreateTime)) {
                        prevModel = e;
                    }
                }
                if (prevModel != null) {
                    prev = new JSEntryReadOnly();
                    prev.option(Entry.create(prevModel, ModelUtils.getFields(entry.getLibUUID()), entry.getLibUUID()));
                    ScriptRuntime.setObjectProtoAndParent(prev, getParentScope());
                }
            }
            return prev;
        }

        /**
         * Delegates the search to LinksFromFinder and wraps each found entry as a read-only Entry
         * bound to the same global scope.
         */
        @JSFunction
        public Object linksFrom(String libName, String fieldName) {
            return new LinksFromFinder(entry, getParentScope(), item -> {
                JSEntryReadOnly entry = new JSEntryReadOnly();
                ScriptRuntime.setObjectProtoAndParent(entry, getParentScope());
                entry.option(item);
                return entry;
            }).linksFrom(libName, fieldName);
        }
    }


    /**
     * Compiles each library once per name, from the network when the name starts with "http" and
     * otherwise from the /js/ classpath folder, then caches it. The method is synchronized because
     * the cache is one static HashMap shared by all evaluators. Compilation uses the calling
     * evaluator's context.
     */
    private static synchronized Script getLibraryScript(String libFile, JavaScriptFieldEvaluator evaluator) throws IOException {
        Script script = libScriptCache.get(libFile);
        if (script == null) {
            InputStreamReader isr;
            if (libFile.startsWith("http")) {
                isr = new ScriptDownloader().getScriptReader(libFile);
            } else {
                isr = new InputStreamReader(evaluator.getClass().getResourceAsStream("/js/" + libFile));
            }
            script = evaluator.jsContext.compileReader(isr, libFile, 1, null);
            isr.close();
            libScriptCache.put(libFile, script);
        }
        return script;
    }

    /**
     * Compiled library scripts keyed by file name. clearScriptLibraryCache removes one key so that
     * the next load compiles it again.
     */
    private static Map<String, Script> libScriptCache = new HashMap<>();

    private void loadJSLibrary(String libFile) throws Exception {
        try {
            long t = System.currentTimeMillis();
            Script script = getLibraryScript(libFile, this);
            // Running the compiled script in this scope defines its globals for later expressions.
            // The library is marked as loaded only after it succeeds, so a failing library is
            // tried again on the next evaluate.
            script.exec(jsContext, scope);
            loadedLibraries.add(libFile);
            log.log(Level.INFO, "js library "+libFile+" loaded for " + (System.currentTimeMillis() - t) + " ms");
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Can't load "+libFile, e);
            // Any Throwable is wrapped in a checked exception that names the library. evaluate
            // catches it and writes the message into the field.
            throw new Exception("Can't load " + libFile + ": " + e.toString());
        }
    }

    public static void clearScriptLibraryCache(String libFile) {
        libScriptCache.remove(libFile);
    }

    /**
     * Context.toNumber follows JavaScript rules: "12" gives 12.0, "" gives 0.0, and "abc" gives
     * NaN, which is mapped to null.
     */
    private Double tryParseAsDouble(Object res) {
        double number = Context.toNumber(res);
        return !Double.isNaN(number) ? Double.valueOf(number) : null;
    }

    @Override
    public void evaluate(Entry e) {
        // An empty expression clears both the number and the text of the field.
        if (StringUtils.isEmpty(calcOptions.getExpression())) {
            setEvaluateResult(e, null, null);
            return;
        }
        // This must come before the library loop and the evaluation so that field() and entry()
        // see this entry.
        entryScope.option(e);
        Object res;
        try {
            for (String libFile : calcOptions.getLibs()) {
                if (!loadedLibraries.contains(libFile)) {
                    loadJSLibrary(libFile);
                }
            }
            res = jsContext.evaluateString(scope, calcOptions.getExpression(), "field.js", 1, null);
        } catch (Throwable ex) {
            log.log(Level.SEVERE, "Can't execute javascript:\n" + calcOptions.getExpression(), ex);
            // On error, the message, or the exception's class name when there is no message,
            // becomes the result and is shown in the field.
            res = ex.getLocalizedMessage();
            if (res == null) {
                res = ex.getClass().getSimpleName();
            }
        }
        // A JavaScript undefined result is not null here, so it is stored as the text "undefined"
        // with no number.
        if (res == null) {
            setEvaluateResult(e, null, null);
        } else {
            setEvaluateResult(e, tryParseAsDouble(res), Context.toString(res));
        }
    }

    protected void setEvaluateResult(Entry entry, Double numberResult, String strResult) {
        // The target field is found by the template's number. For example, a result of 3 is stored
        // as the real value 3.0 and the text "3".
        EntryField field = entry.getField(calcTemplate.getNumber().intValue());
        field.getContent().setRealContent(numberResult);
        field.getContent().setStringContent(strResult);
    }


}
