/*
 * Asks the server to add a libraries group with a title, plus an id when one has been set. The
 * group data travels as query parameters rather than a request body. The reply body is mapped with
 * Gson onto a group model.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoAddLibrariesGroupCommand3 extends MementoGetCommandWithAuthorizeBase<MementoAddLibrariesGroupCommand3.AddLibrariesGroupResult> {
    private String title;
    private Long groupId;

    public MementoAddLibrariesGroupCommand3(String authorization, String title) {
        super(authorization);
        this.title = title;
    }

    /**
     * Returns this so it can be chained after the constructor; leaving groupId null keeps "id" out
     * of the parameters.
     */
    public MementoAddLibrariesGroupCommand3 setGroupId(Long groupId) {
        this.groupId = groupId;
        return this;
    }

    @Override
    public String getCommandName() {
        return "add_libraries_group";
    }

    @Override
    protected void appendParams(Map<String, String> params) {
        params.put("title", title);
        if (groupId != null) {
            params.put("id", String.valueOf(groupId));
        }
    }

    @Override
    protected AddLibrariesGroupResult createResultInstance() {
        return new AddLibrariesGroupResult();
    }

    public static class AddLibrariesGroupResult extends MementoResultBase {
        private LibrariesGroupModel3 group;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            // The whole body is mapped onto the group model; this override does not call the base
            // setBody.
            group = new Gson().fromJson(body.toString(), LibrariesGroupModel3.class);
        }

        public LibrariesGroupModel3 getGroup() {
            return group;
        }

        @Override
        public boolean haveResponseBody(int responseCode) {
            return responseCode == 200;
        }
    }
}
