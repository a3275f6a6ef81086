/*
 * Pulls a library's entries from the server in pages with the "pull3" command. The attributes send
 * the library UUID, the model and data versions, a cursor and a page limit of 1000. The result
 * parses the entries, the new data version and optional access rights. It also reads the next
 * cursor and the workplace version, team version and last comment time. Callers can merge later
 * pages into one result with addEntries and then index all entries by UUID with createMap.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoPullEntriesCommand3 extends MementoLibraryCommandBase3<MementoPullEntriesCommand3.PullEntriesResult, MementoPullEntriesCommand3.PullEntriesAttr> {

    public MementoPullEntriesCommand3(String authorization, PullEntriesAttr pullAttr) {
        super(authorization, pullAttr);
    }

    public static class PullEntriesAttr extends MementoLibraryAttrBase {
        @SerializedName("cursor")
        private String mCursor;

        /**
         * Always 1000 per request, since nothing shown changes it.
         */
        @SerializedName("limit")
        private int limit = 1000;

        public PullEntriesAttr(String libUUID, long modelVersion, long dataVersion, String cursor) {
            super(libUUID, modelVersion, dataVersion);
            this.mCursor = cursor;
        }

        /**
         * Leaves the cursor null.
         */
        public PullEntriesAttr(String libUUID, long modelVersion, long dataVersion) {
            super(libUUID, modelVersion, dataVersion);
        }
    }

    public static class PullEntriesResult extends MementoResultBase3 {
        private long mDataVersion;
        private List<EntryModel3> mEntries = new ArrayList<>();
        private LibraryRightModel3 mRight;
        private String mNextCursor;
        private long mLastCommentTime;
        private long mWorkplaceVersion;
        private long mTeamVersion;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            if (isHaveError()) {
                return;
            }

            // "data_version" and "entries" are required and throw JSONException when missing;
            // "next" falls back to null and the other numbers to 0.
            mDataVersion = body.getLong("data_version");
            mEntries = Arrays.asList(new Gson().fromJson(body.getJSONArray("entries").toString(), EntryModel3[].class));
            // When the reply has no "right" object, mRight keeps its current value, which is null
            // unless setRight was called first.
            if (body.has("right")) {
                mRight = new Gson().fromJson(body.getJSONObject("right").toString(), LibraryRightModel3.class);
            }
            mNextCursor = body.optString("next", null);
            mLastCommentTime = body.optLong("last_comment_time", 0);
            mWorkplaceVersion = body.optLong("workplace_version", 0);
            mTeamVersion = body.optLong("team_version", 0);
        }

        public long getDataVersion() {
            return mDataVersion;
        }

        public long getWorkplaceVersion() {
            return mWorkplaceVersion;
        }

        public List<EntryModel3> getEntries() {
            return mEntries;
        }

        /**
         * A parsed list comes from Arrays.asList and is fixed-size, so the first merge copies it
         * into an ArrayList and then appends. Later merges, or a merge onto the empty default,
         * append in place.
         */
        public void addEntries(List<EntryModel3> entries) {
            if (mEntries instanceof ArrayList) {
                mEntries.addAll(entries);
            } else {
                mEntries = new ArrayList<>(mEntries);
                mEntries.addAll(entries);
            }
        }

        public LibraryRightModel3 getRight() {
            return mRight;
        }

        public void setRight(LibraryRightModel3 right) {
            this.mRight = right;
        }

        public String getNextCursor() {
            return mNextCursor;
        }

        /**
         * Keys by entry UUID; when two entries share a UUID, the later one in the list wins.
         */
        public Map<String, EntryModel3> createMap() {
            Map<String, EntryModel3> map = new HashMap<>();
            for(EntryModel3 e : mEntries) {
                map.put(e.mUUID, e);
            }
            return map;
        }

        public long getLastCommentTime() {
            return mLastCommentTime;
        }

        public long getTeamVersion() {
            return mTeamVersion;
        }
    }

    @Override
    public String getCommandName() {
        return "pull3";
    }

    @Override
    protected PullEntriesResult createResultInstance() {
        return new PullEntriesResult();
    }

    @Override
    protected int getReadTimeout() {
        // 60 * 1000 = 60000, one minute in milliseconds, replacing the base read timeout for
        // pulls.
        return 60 * 1000;
    }
}
