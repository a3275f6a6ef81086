/*
 * Runs a widget's script and shows its result. createData runs the script on one shared
 * single-thread executor and waits for it. createView renders a returned UI description, or shows
 * any other value as text. Script scopes are cached per widget UUID in static maps together with a
 * hash of the script, so a scope's state lasts across refreshes until the script changes. update
 * copies the shown control values into the cached scope, and createView writes them back into the
 * next rendered view.
 */
package com.ixvara.mementofx.widgets;

import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.script.ScriptUIRender;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.triggers.WidgetScriptScope;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.options.ScriptWidgetOptionsBuilder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

public class ScriptWidgetBuilder implements IWidgetBuilder {
    private static final Map<String, WidgetScriptScope> scriptScopes = new HashMap<>();
    private static final Map<String, Integer> scriptHashes = new HashMap<>();
    /**
     * With a single thread, widget scripts run one at a time in submission order across all
     * widgets.
     */
    public static final ExecutorService scriptExecutor = Executors.newSingleThreadExecutor();

    private WidgetScriptScope getScriptScope(Widget widget, LocalLibrary library, Map<String, FieldTemplate> fields, ScriptWidgetOptions options){
        synchronized (scriptScopes) {
            // A new scope replaces the cached one when none exists or the script, filter or JS
            // libraries changed, and the old scope's state is dropped. A reused scope still gets a
            // fresh filter, since the widget's filter can change without the script changing.
            if (!scriptScopes.containsKey(widget.getUuid())
                    || !Objects.equal(options.getScriptHashcode(), scriptHashes.get(widget.getUuid()))) {
                WidgetScriptScope scriptScope = new WidgetScriptScope(library, LibraryFilter.widgetFilter(widget, fields));
                scriptScopes.put(widget.getUuid(), scriptScope);
                scriptHashes.put(widget.getUuid(), options.getScriptHashcode());
                return scriptScope;
            }
            WidgetScriptScope scriptScope = scriptScopes.get(widget.getUuid());
            scriptScope.setFilter( LibraryFilter.widgetFilter(widget, fields) );
            return scriptScope;
        }
    }

    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        try {
            //Run scripts via separate single thread executor
            return  scriptExecutor.submit(() -> {
                ScriptWidgetOptions options = ScriptWidgetOptions.get(widget);
                Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());

                //Restore or create new script scope
                WidgetScriptScope scriptScope = getScriptScope(widget, library, fields, options);

                scriptScope.onStart();

                //Prepare variables and run script
                Map<String, Object> vars = new HashMap<>();
                // _initWidget is the negation of the scope's initialised flag. The flag is set
                // only after run returns, so a run that throws leaves it as it was.
                vars.put("_initWidget", !scriptScope.isInitialized());
                Object result = TriggersManager.INSTANCE.run(scriptScope, options.getScript(), vars, null);
                scriptScope.setInitialized(true);

                return scriptScope.javaResult(result);
            }).get();
        } catch (Exception e) {
            // Any failure, including one inside the script, is returned as the data instead of
            // thrown. createView then shows the exception's text in a gray label.
            return e;
        }
    }

    @Override
    public Node createView(Pane pane, Widget widget, Object dataObject) {
        ScriptWidgetOptions options = ScriptWidgetOptions.get(widget);
        if ( dataObject instanceof JsUIView) {
            Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(widget.getLibraryUUID());
            WidgetScriptScope scriptScope = getScriptScope(widget, Database.DB.libraries().get(widget.getLibraryUUID()), fields, options);
            ScriptUIRender render = new ScriptUIRender((JsUIView) dataObject, scriptExecutor, scriptScope);
            Node nodes = render.render();
            // Values saved by update are written into the new controls while the renderer's
            // restoring flag is on, and the flag is cleared right after.
            if (scriptScope.nodesValues.size() > 0 && nodes instanceof Parent ) {
                render.setRestoring(true);
                UIUtils.setNodesValues((Parent) nodes, scriptScope.nodesValues);
                render.setRestoring(false);
            }
            // The scope id on the root node lets update check that a node belongs to the current
            // scope. After the scope is replaced, the old node's values are not copied in.
            nodes.setId(scriptScope.id);
            return nodes;
        }
        else if ( dataObject != null ) {
            Label label = new Label(dataObject.toString());
            label.setStyle("-fx-font-size:14; -fx-text-fill: #777777");
            return label;
        }
        return null;
    }

    @Override
    public boolean update(Widget widget, Node nodeObject, Object dataObject) {
        // Saves the shown control values into the widget's cached scope, and returns false in
        // every case.
        if ( dataObject instanceof  JsUIView && nodeObject instanceof Parent ){
            if (scriptScopes.containsKey(widget.getUuid())) {
                WidgetScriptScope scope = scriptScopes.get(widget.getUuid());
                if (scope.id.equals(nodeObject.getId())) {
                    scriptScopes.get(widget.getUuid()).nodesValues = UIUtils.getNodesValues((Parent) nodeObject);
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSupportUpdate() {
        return true;
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new ScriptWidgetOptionsBuilder();
    }


    public static class ScriptWidgetOptions implements Serializable {
        public Trigger script;

        public static ScriptWidgetOptions get(Widget widget){
            return (StringUtils.isEmpty(widget.getOptions()) ?
                    new ScriptWidgetOptions() : new Gson().fromJson(widget.getOptions(), ScriptWidgetOptions.class));
        }

        public Trigger getScript(){
            // The default script is created once and stored, so later calls return the same
            // Trigger.
            if (script == null) {
                script = createDefaultScript();
            }
            return script;
        }

        private Trigger createDefaultScript(){
            Trigger script = new Trigger();
            script.setName("Script");
            script.setEvent(TriggerEvents.WIDGET_CONTENT.name());
            script.setMoment(TriggerMoments.LIBRARY_CONTEXT.name());
            script.setScript("'Hello ' + lib().title");
            return script;
        }

        public int getScriptHashcode() {
            Trigger s = getScript();
            // The hash covers the trimmed script text, the trimmed filter and the JS library names
            // joined with no separator. For example, scripts "  x " and "x" hash alike, while
            // editing the filter gives a new hash.
            return (StringUtils.trimToEmpty(s.getScript()) +
                    StringUtils.trimToEmpty(s.getFilter()) +
                    String.join("", s.getJsLibs())).hashCode();
        }
    }
}
