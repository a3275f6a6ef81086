/*
 * Loads the current user's libraries with a GET "get_libs3" command that sends no parameters and
 * no body. The nested result uses Gson to turn the reply into several parts: library descriptors,
 * optional managed libraries and library groups, storage info, an optional master value and the
 * user profile. Optional sections that are absent keep their empty-list defaults. On an error
 * reply every field keeps its default.
 */
package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client3.model.LibrariesGroupModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MementoGetMyLibrariesCommand3 extends MementoCommandWithAuthorizeBase<MementoGetMyLibrariesCommand3.GetMyLibrariesResult> {

    public static class GetMyLibrariesResult extends MementoResultBase3 {
        private List<LibraryDescriptor3> mLibraries = new ArrayList<>();
        private List<LibraryDescriptor3> mManagedLibraries = new ArrayList<>();
        private UserStorageModel3 mUserStorage;
        private String master;

        private UserProfileModel3 userProfile;

        private List<LibrariesGroupModel3> librariesGroups = new ArrayList<>();

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            if (isHaveError()) {
                return;
            }

            // "libraries", "storage" and "user_profile" are required; if any is missing,
            // getJSONArray or getJSONObject throws JSONException.
            Gson gson = new Gson();
            // Arrays.asList gives a fixed-size list, so after a reply is parsed, callers cannot
            // add or remove items in the returned lists.
            mLibraries = Arrays.asList(gson.fromJson(body.getJSONArray("libraries").toString(), LibraryDescriptor3[].class));
            if (body.has("managed_libraries")) {
                mManagedLibraries = Arrays.asList(gson.fromJson(body.getJSONArray("managed_libraries").toString(), LibraryDescriptor3[].class));
            }
            mUserStorage = gson.fromJson(body.getJSONObject("storage").toString(), UserStorageModel3.class);
            // The null fallback leaves master null when the key is absent.
            master = body.optString("master", null);
            userProfile = gson.fromJson(body.getJSONObject("user_profile").toString(), UserProfileModel3.class);

            if (body.has("libraries_groups")) {
                librariesGroups = Arrays.asList(gson.fromJson(body.getJSONArray("libraries_groups").toString(), LibrariesGroupModel3[].class));
            }
        }

        public List<LibraryDescriptor3> getManagedLibraries() {
            return mManagedLibraries;
        }

        public List<LibraryDescriptor3> getLibraries() {
            return mLibraries;
        }

        public List<LibrariesGroupModel3> getLibrariesGroups() {
            return librariesGroups;
        }

        public String getMaster() {
            return master;
        }

        public UserStorageModel3 getUserStorage() {
            return mUserStorage;
        }

        /**
         * Scans only the main libraries, not the managed ones, comparing against each descriptor's
         * model UUID; it returns null when nothing matches.
         */
        public LibraryDescriptor3 getByUUID(String uuid) {
            for(LibraryDescriptor3 d : mLibraries) {
                if (d.mModel.mUUID.equals(uuid))
                    return d;
            }
            return null;
        }

        public UserProfileModel3 getUserProfile() {
            return userProfile;
        }
    }

    public MementoGetMyLibrariesCommand3(String authorization) {
        super(authorization);
    }

    @Override
    protected boolean isHaveRequestBody() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "get_libs3";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        return new HashMap<>();
    }

    @Override
    protected GetMyLibrariesResult createResultInstance() {
        return new GetMyLibrariesResult();
    }
}
