package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryRightModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets a library's descriptor, as the library list shows it, and the rights given on it to users
 * and groups.
 */
public class MementoGetLibraryRightCommand3 extends MementoLibraryCommandBase3<MementoGetLibraryRightCommand3.GetLibraryRightResult, MementoLibraryAttrBase> {

    public MementoGetLibraryRightCommand3(String authorization, String libUUID) {
        // Rights do not depend on the model or data version, so both are sent as 0.
        super(authorization, new MementoLibraryAttrBase(libUUID, 0, 0));
    }

    @Override
    public String getCommandName() {
        return "get_library_right3";
    }

    @Override
    protected GetLibraryRightResult createResultInstance() {
        return new GetLibraryRightResult();
    }

    public static class GetLibraryRightResult extends MementoResultBase3 {
        private LibraryDescriptor3 mDescriptor;
        /**
         * Starts as an empty list, so callers get a list even when the answer has no "rights" or
         * reports an error.
         */
        private List<LibraryRightModel3> mUserRights = new ArrayList<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            // On error, the descriptor stays null and the rights list stays empty.
            if (isHaveError()) {
                return;
            }

            Gson gson = new Gson();
            // "library" is required on success, and a missing key throws JSONException.
            mDescriptor = gson.fromJson(body.getJSONObject("library").toString(), LibraryDescriptor3.class);
            // The list is handed to table views, which add and remove rows, so it is kept growable.
            if (body.has("rights")) {
                mUserRights = new ArrayList<>(Arrays.asList(gson.fromJson(body.getJSONArray("rights").toString(), LibraryRightModel3[].class)));
            }
        }

        public LibraryDescriptor3 getDescriptor() {
            return mDescriptor;
        }

        public List<LibraryRightModel3> getUserRights() {
            return mUserRights;
        }
    }
}
