/*
 * Publishes entries of a library in one POST. The query holds the library id, the template engine
 * version and, on the last batch, an end flag; the JSON body lists entries to publish and ids to
 * remove, plus an optional template and permission. addEntry and addRemovedEntry fill the arrays
 * before the command runs, and countEntries reports how many entries are queued. The permission
 * encoding is static and is also called by MementoPublishLibraryCommand.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.PublishEntryResult;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MementoPublishEntryCommand extends MementoCommandWithAuthorizeBase<PublishEntryResult> {

    private long _libraryId;
    private int _templateEngineVersion;
    private String _template;
    private MementoPublishLibraryCommand.LibraryPermission _permission;
    private boolean _endBatch = false;

    public void setEndBatch(boolean endBatch) {
        _endBatch = endBatch;
    }

    public void setPermission(MementoPublishLibraryCommand.LibraryPermission permission) {
        _permission = permission;
    }

    public MementoPublishEntryCommand(String sessionId, long libraryId, int templateEngineVersion) {
        super(sessionId);
        _libraryId = libraryId;
        _templateEngineVersion = templateEngineVersion;
    }

    @Override
    protected boolean isHaveRequestBody() {
        return true;
    }

    @Override
    protected PublishEntryResult createResultInstance() {
        return new PublishEntryResult();
    }

    public void setTemplate(String template) {
        this._template = template;
    }

    @Override
    public String getCommandName() {
        return "pe";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("lid", String.valueOf(_libraryId));
        params.put("stv", String.valueOf(_templateEngineVersion));
        // "end=1" is added only after setEndBatch(true); otherwise the parameter is absent rather
        // than "0".
        if (_endBatch) {
            params.put("end", String.valueOf(1));
        }
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    protected void writeOutput(StringWriter stringWriter) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("entries", _entries);
        // "entries" is always written, even when empty; "remove" only when at least one id was
        // added, and "template" and "permission" only when set.
        if (_removeEntries.length() > 0) {
            request.put("remove", _removeEntries);
        }
        if (_template != null) {
            request.put("template", _template);
        }

        if (_permission != null) {
            putPermissionToRequest(request, _permission);
        }
        stringWriter.append(request.toString());
    }

    public static void putPermissionToRequest(JSONObject request, MementoPublishLibraryCommand.LibraryPermission permission) throws JSONException {
        JSONObject permObject = new JSONObject();
        permObject.put("private", permission.privateLibrary);
        // The user list is sent only for a private library; for a public one the object is just
        // {"private":false}.
        if (permission.privateLibrary) {
            permObject.put("users", privateUsersToJSONArray(permission.listUsers));
        }
        request.put("permission", permObject);
    }

    public static JSONArray privateUsersToJSONArray(Set<String> users) throws JSONException {
        JSONArray array = new JSONArray();
        // Array order follows the set's iteration order, which a HashSet does not fix.
        for (String user : users) {
            array.put(user);
        }
        return array;
    }

    public int countEntries() {
        return _entries.length();
    }

    /**
     * Both arrays only grow for the life of the command; nothing clears them.
     */
    private JSONArray _entries = new JSONArray();
    private JSONArray _removeEntries = new JSONArray();

    public void addRemovedEntry(Long entryId) throws JSONException {
        _removeEntries.put(entryId);
    }

    public void addEntry(Long entryId, String entryDate, String entryUUID) throws JSONException {
        JSONObject entry = new JSONObject();
        // A known server id takes precedence and the uuid is then not sent; e.g. addEntry(null,
        // "d1", "u1") queues {"uuid":"u1","b":"d1"}, while addEntry(7L, "d1", "u1") queues
        // {"id":7,"b":"d1"}.
        if (entryId != null) {
            entry.put("id", entryId);
        } else {
            entry.put("uuid", entryUUID);
        }
        entry.put("b", entryDate);
        _entries.put(entry);
    }
}
