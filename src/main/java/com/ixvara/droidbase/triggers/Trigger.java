package com.ixvara.droidbase.triggers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.ITitledObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One library script: a trigger, an action, a shared script, or the script of a button, widget or
 * data source. Event and moment are kept as the names of TriggerEvents and TriggerMoments. A
 * library keeps its scripts as a JSON array of these objects.
 */
public class Trigger implements Serializable, ITitledObject {
    private String name;
    /**
     * Gson keeps the defaults for keys absent from the JSON, so a stored script without "enabled"
     * reads as enabled.
     */
    private boolean enabled = true;
    private String script;
    /**
     * Compared against TriggerEvents names; a stored value that matches no constant is neither an
     * action nor common.
     */
    private String event;
    private String moment;
    private ArrayList<String> jsLibs = new ArrayList<>();
    private String attrJson;
    private String icon;
    private String filter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getTitle() {
        // The title is the name; null when no name is set.
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getMoment() {
        return moment;
    }

    public void setMoment(String moment) {
        this.moment = moment;
    }

    public ArrayList<String> getJsLibs() {
        // Scripts stored with an explicit null list read as having no libraries.
        if (jsLibs == null) {
            jsLibs = new ArrayList<>();
        }
        return jsLibs;
    }

    public void setJsLibs(ArrayList<String> jsLibs) {
        // A null list is kept; getJsLibs replaces it with an empty one when read.
        this.jsLibs = jsLibs;
    }

    /**
     * Extra attributes of an action (its arguments), as JSON written by ActionScriptAttributes.
     */
    public String getAttrJson() {
        return attrJson;
    }

    public void setAttrJson(String attrJson) {
        this.attrJson = attrJson;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The entry filter of an action as JSON, see LibraryFilter.toScriptFilterJSON; null for none.
     */
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public boolean isAction() {
        // The constant comes first, so a null event gives false instead of throwing.
        return TriggerEvents.ACTION.name().equals(event);
    }

    public boolean isCommon() {
        return TriggerEvents.COMMON.name().equals(event);
    }

    public static String toJson(List<Trigger> triggers) {
        // Writes disabled scripts too. Gson leaves out null fields by default.
        return new Gson().toJson(triggers);
    }

    /**
     * Null or empty input gives an empty list.
     */
    public static List<Trigger> fromJson(String json) {
        if (CommonUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        // Gson returns null for the JSON text "null", hence the fallback. Malformed JSON throws
        // JsonSyntaxException instead of giving an empty list.
        List<Trigger> triggers = new Gson().fromJson(json, new TypeToken<ArrayList<Trigger>>(){}.getType());
        return triggers != null ? triggers : new ArrayList<>();
    }
}
