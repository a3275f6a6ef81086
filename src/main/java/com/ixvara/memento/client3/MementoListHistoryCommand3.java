/*
 * Pages through a library's entry history. The attributes carry the library UUID, a last-history
 * time and an optional start cursor. The result holds one page of history records and the cursor
 * for the next page. A caller can pass getNextCursor into setStartCursor on a new command to fetch
 * the following page.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.EntryHistoryModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoListHistoryCommand3 extends MementoLibraryCommandBase3<MementoListHistoryCommand3.ListHistoryResult, MementoListHistoryCommand3.ListHistoryAttr> {

    public MementoListHistoryCommand3(String authorization, ListHistoryAttr attr) {
        super(authorization, attr);
    }

    @Override
    public String getCommandName() {
        return "get_entries_history";
    }

    @Override
    protected ListHistoryResult createResultInstance() {
        return new ListHistoryResult();
    }

    public static class ListHistoryAttr extends MementoLibraryAttrBase {
        /**
         * Sent as "last_history_time"; it is set only through the constructor.
         */
        @SerializedName("last_history_time")
        private long lastHistoryTime;

        @SerializedName("start")
        private String startCursor;

        public ListHistoryAttr(String libUUID, long lastHistoryTime) {
            // Model and data versions are sent as 0 for this command.
            super(libUUID, 0, 0);
            this.lastHistoryTime = lastHistoryTime;
        }

        /**
         * Returns this for chaining; the cursor stays null unless this is called.
         */
        public ListHistoryAttr setStartCursor(String startCursor) {
            this.startCursor = startCursor;
            return this;
        }
    }

    public static class ListHistoryResult extends MementoResultBase3 {

        private List<EntryHistoryModel3> history = new ArrayList<>();
        private String nextCursor;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            if (isHaveError()) {
                return;
            }

            // Arrays.asList yields a fixed-size list, and a missing "history" array throws
            // JSONException.
            history = Arrays.asList(new Gson().fromJson(body.getJSONArray("history").toString(), EntryHistoryModel3[].class));
            // This is null when the reply has no "next" key, which marks the last page.
            nextCursor = body.optString("next", null);
        }

        public List<EntryHistoryModel3> getHistory() {
            return history;
        }

        public String getNextCursor() {
            return nextCursor;
        }
    }
}
