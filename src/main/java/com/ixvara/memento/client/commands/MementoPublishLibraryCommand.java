/*
 * Publishes a library template as a POST: engine version, alias, icon id and title go in the
 * query, while the template body and the access permission go in a JSON body shaped like
 * {"b":...,"permission":{...}}. LibraryPermission carries the private flag and, for private
 * libraries, the allowed user names.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.PublishLibraryResult;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoPublishLibraryCommand extends MementoCommandWithAuthorizeBase<PublishLibraryResult> {

    public static class LibraryPermission {
        public boolean privateLibrary;
        public Set<String> listUsers = new HashSet<String>();

        public LibraryPermission(boolean privateLibrary, Set<String> listUsers) {
            this.privateLibrary = privateLibrary;
            // The argument replaces the default empty set, so a private permission needs a
            // non-null set here or privateUsersToJSONArray fails when iterating it.
            this.listUsers = listUsers;
        }
    }

    private LibraryPermission _permission;
    private String _templateBody;
    private String _iconId;
    private int _templateEngineVersion;
    private String _alias;
    private String _title;

    public MementoPublishLibraryCommand(String sessionId, int templateEngineVersion, String alias, LibraryPermission permission, String title, String templateBody, String iconId) {
        super(sessionId);
        _templateEngineVersion = templateEngineVersion;
        this._alias = alias;
        this._permission = permission;
        this._title = title;
        _templateBody = templateBody;
        _iconId = iconId;
    }

    @Override
    protected boolean isHaveRequestBody() {
        return true;
    }

    @Override
    protected PublishLibraryResult createResultInstance() {
        return new PublishLibraryResult();
    }

    @Override
    public String getCommandName() {
        return "publib";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("stv", String.valueOf(_templateEngineVersion));
        params.put("alias", _alias);
        params.put("icon_id", _iconId);
        params.put("title", _title);
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    protected void writeOutput(StringWriter stringWriter) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("b", _templateBody);

        // Unlike MementoPublishEntryCommand, the permission is written unconditionally, so the
        // constructor must receive a non-null permission or this call throws NullPointerException.
        MementoPublishEntryCommand.putPermissionToRequest(obj, _permission);

        stringWriter.append(obj.toString());
    }
}
