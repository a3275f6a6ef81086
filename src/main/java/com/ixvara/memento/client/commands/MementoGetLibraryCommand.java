/*
 * Requests one library by id, posting a JSON body that lists the entry ids wanted. The library id,
 * the supported template engine version and the library version travel as the query parameters
 * "id", "stv" and "lv"; the session id goes to the superclass constructor.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.GetLibraryResult;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetLibraryCommand extends MementoCommandWithAuthorizeBase<GetLibraryResult> {

    private long _libraryId;
    private int _supportTemplateEngineVersion;
    private int _libraryVersion;

    /**
     * Filled by addEntriesId and read only by writeOutput.
     */
    private List<Long> _entriesIds = new ArrayList<Long>();

    public MementoGetLibraryCommand(String sessionId, long libraryId, int supportTemplateEngineVersion, int libraryVersion) {
        super(sessionId);
        _libraryId = libraryId;
        _supportTemplateEngineVersion = supportTemplateEngineVersion;
        _libraryVersion = libraryVersion;
    }

    /**
     * Ids are kept in call order, duplicates included.
     */
    public void addEntriesId(Long id) {
        _entriesIds.add(id);
    }

    @Override
    protected void writeOutput(StringWriter stringWriter) throws JSONException {
        JSONObject request = new JSONObject();

        JSONArray array = new JSONArray();
        for (Long id : _entriesIds) {
            // The unboxing cast means a null id added through addEntriesId throws
            // NullPointerException. For ids 5 and 9 the body is {"e":[5,9]}; with none it is
            // {"e":[]}.
            array.put((long)id);
        }
        request.put("e", array);

        stringWriter.append(request.toString());
    }

    @Override
    protected boolean isHaveRequestBody() {
        return true;
    }

    @Override
    protected GetLibraryResult createResultInstance() {
        return new GetLibraryResult();
    }

    @Override
    public String getCommandName() {
        return "getlib";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(_libraryId));
        params.put("stv", String.valueOf(_supportTemplateEngineVersion));
        params.put("lv", String.valueOf(_libraryVersion));
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }
}
