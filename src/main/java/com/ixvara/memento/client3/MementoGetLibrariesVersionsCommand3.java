/*
 * Fetches version counters for several libraries in one POST. The ids go into a JSON body, and
 * every top-level key of the reply is read as a library id. Each id maps to an object of five
 * version numbers, stored in a map on the result. On an error reply the base result reports it and
 * the map stays empty.
 */
package com.ixvara.memento.client3;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetLibrariesVersionsCommand3 extends MementoCommandWithAuthorizeBase<MementoGetLibrariesVersionsCommand3.GetLibrariesVersionsResult> {

    private List<String> ids;

    public MementoGetLibrariesVersionsCommand3(String authorization, List<String> ids) {
        super(authorization);
        this.ids = ids;
    }

    @Override
    protected boolean isHaveRequestBody() {
        return true;
    }

    @Override
    public String getCommandName() {
        return "get_libraries_versions";
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<>();
    }

    @Override
    protected void writeOutput(StringWriter stringWriter) throws JSONException {
        // The list becomes a JSON array inside one object, so ids "a" and "b" give
        // {"ids":["a","b"]}.
        stringWriter.append(new JSONObject().put("ids", new JSONArray(ids)).toString());
    }

    @Override
    protected GetLibrariesVersionsResult createResultInstance() {
        return new GetLibrariesVersionsResult();
    }

    public static class GetLibrariesVersionsResult extends MementoResultBase3 {

        private final Map<String, LibraryVersions> versions = new HashMap<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            if (isHaveError())
                return;

            // Each top-level key must map to an object with all five numeric fields; a missing
            // object or field makes getJSONObject or getLong throw JSONException, which stops
            // parsing.
            for (String k : body.keySet()) {
                JSONObject versionsJson = body.getJSONObject(k);
                // The JSON values are passed in the constructor's parameter order (data, model,
                // team, workplace, comment), which differs from the field declaration order.
                versions.put(k, new LibraryVersions(
                        versionsJson.getLong("data"),
                        versionsJson.getLong("model"),
                        versionsJson.getLong("team"),
                        versionsJson.getLong("workplace"),
                        versionsJson.getLong("comment")));
            }
        }

        /**
         * Returns the result's own map, not a copy, so changes made by a caller show up here.
         */
        public Map<String, LibraryVersions> getVersions() {
            return versions;
        }

        /**
         * Holds one library's five version numbers; the fields are package-visible and are set
         * only by the constructor.
         */
        public static class LibraryVersions {
            long data;
            long model;
            long team;
            long comment;
            long workplace;

            public LibraryVersions(long data, long model, long team, long workplace, long comment) {
                this.data = data;
                this.model = model;
                this.team = team;
                this.comment = comment;
                this.workplace = workplace;
            }

            public long getData() {
                return data;
            }

            public long getModel() {
                return model;
            }

            public long getTeam() {
                return team;
            }

            public long getComment() {
                return comment;
            }

            public long getWorkplace() {
                return workplace;
            }
        }
    }
}
