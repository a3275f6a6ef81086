package com.ixvara.mementofx.client;

import com.google.gson.Gson;
import com.ixvara.droidbase.templcat.GetTemplateResult;
import com.ixvara.droidbase.templcat.ListTemplatesCommand;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.memento.client.commands.MementoAuthorizeCommand;
import com.ixvara.memento.client.commands.MementoChangePasswordCommand;
import com.ixvara.memento.client.commands.MementoCommandBase;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client.commands.ResetMementoServerPassCommand;
import com.ixvara.memento.client.results.AuthorizeResult;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.memento.client3.MementoAddLibrariesGroupCommand3;
import com.ixvara.memento.client3.MementoDeleteLibrariesGroupCommand3;
import com.ixvara.memento.client3.MementoDeleteLibraryCommand3;
import com.ixvara.memento.client3.MementoGetLibraryRightCommand3;
import com.ixvara.memento.client3.MementoGetLibraryTeamCommand3;
import com.ixvara.memento.client3.MementoGetLibraryWorkplaceCommand3;
import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.MementoGetStorageCommand3;
import com.ixvara.memento.client3.MementoListHistoryCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoResultBase3;
import com.ixvara.memento.client3.MementoSetLibraryWorkplaceCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3;
import com.ixvara.memento.client3.model.AccessToken3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ShareTemplateController;
import com.ixvara.mementofx.events.LogoutEvent;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's connection to the cloud server: it holds the session and runs every server call.
 *
 * Wire format, in one place:
 * - Server address: "https://" + endpoint from settings.properties, or the private server host
 *   (see MementoClientSettings.getMementoServerHost). Commands go to address + COMMAND_PATH,
 *   stored files are read from address + BLOB_PATH and uploaded to address + "/blob/upload2".
 * - Every command is one request to the command path with the query parameter cmd_name=NAME and
 *   its other arguments as query parameters; commands that carry objects are POSTed with a UTF-8
 *   JSON body, the rest are GET. Signed-in commands send the session id from "auth" in the
 *   "authorization" header.
 * - 200 carries a JSON object body. Any other status is an error: 406 puts the error code in the
 *   "error" header, 503 means a wrong password or an unknown session, 404 an unknown account.
 *   A 200 body with an "error" key is an error too.
 * - The commands that have no class of their own are listed below as the CMD_* names, with the
 *   arguments and answers their methods document.
 */
public enum MementoAPI {
    /**
     * The single instance holds the session for the whole app; every caller shares it, so signing
     * in or out here affects all later calls.
     */
    GET;

    private static final Logger log = Logger.getLogger(MementoAPI.class.getName());

    /**
     * Template engine version of the field models this client reads and writes.
     */
    public static final int TEMPLATE_ENGINE_VERSION = 26;
    public static final String COMMAND_PATH = "/ms";
    public static final String BLOB_PATH = "/blob/serve";

    public static final String CMD_REGISTER = "register";
    public static final String CMD_SET_RIGHT = "set_right3";
    public static final String CMD_LIST_COMMENTS = "list_comments3";
    public static final String CMD_ADD_COMMENT = "add_comment3";
    public static final String CMD_EDIT_COMMENT = "edit_comment3";
    public static final String CMD_SEARCH_TEMPLATES = "search_templates";
    public static final String CMD_GET_TEMPLATE = "get_template";
    public static final String CMD_SHARE_TEMPLATE = "share_template";
    public static final String CMD_SET_TEMPLATE_FEATURE = "set_template_feature";
    public static final String CMD_DELETE_TEMPLATE = "delete_template";
    public static final String CMD_SET_LIBRARY_GROUP = "set_library_group";
    public static final String CMD_SET_SLAVE_USER_STATUS = "set_slave_user_status";
    public static final String CMD_SET_USER_GROUPS = "set_user_groups";
    public static final String CMD_ADD_USER_GROUP = "add_user_group";
    public static final String CMD_DELETE_USER_GROUP = "delete_user_group";
    public static final String CMD_LIST_ACCESS_TOKENS = "list_access_tokens";
    public static final String CMD_EDIT_ACCESS_TOKEN = "edit_access_token";
    public static final String CMD_DELETE_ACCESS_TOKEN = "delete_access_token";
    public static final String CMD_SET_USER_INFO = "set_user_info";

    /**
     * Volatile because server calls run on background tasks while the UI thread reads the session
     * and account state. Each field is read and written on its own, with no lock across them.
     */
    private volatile String serverUrl;
    private volatile String sessionId;
    private volatile String userName;
    private volatile String userPass;
    private volatile boolean catalogModerator;
    private volatile UserStorageModel3 storage;
    /**
     * The account that manages this one, or null for an account of its own.
     */
    private volatile String master;

    /**
     * An error answer of the server: its HTTP status and error code.
     */
    public static class MementoRequestException extends Exception {
        /**
         * Error codes the server returns when the client's model or data version no longer matches
         * its own.
         */
        public static final String MODEL_NOT_EQUAL = "model_not_equal";
        public static final String DATA_NOT_EQUAL = "data_not_equal";

        private final int responseCode;
        private final String errorMessage;

        /**
         * Without an error code from the server, the status code stands in for it, so the message
         * is never null.
         */
        public MementoRequestException(int responseCode, String errorMessage) {
            super("Server error " + responseCode + (errorMessage != null ? " " + errorMessage : ""));
            this.responseCode = responseCode;
            this.errorMessage = errorMessage != null ? errorMessage : String.valueOf(responseCode);
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * The library structure on the server moved past the client's model version.
         */
        public boolean isModelNotEqual() {
            return MODEL_NOT_EQUAL.equals(errorMessage);
        }

        /**
         * The library entries on the server moved past the client's data version.
         */
        public boolean isDataNotEqual() {
            return DATA_NOT_EQUAL.equals(errorMessage);
        }

        /**
         * False for any other exception type. The error argument must not be null; the stored
         * message never is, so the comparison runs this way round.
         */
        public static boolean thisError(Throwable e, String error) {
            return e instanceof MementoRequestException && error.equals(((MementoRequestException) e).getErrorMessage());
        }
    }

    /**
     * Must run before any command: the command library gets the address plus COMMAND_PATH and the
     * engine version, and its debug output goes to this logger at FINE level.
     */
    public void init(String host) {
        serverUrl = host;
        com.ixvara.memento.client.MementoClientSettings.getInstance().setServerURL(host + COMMAND_PATH, TEMPLATE_ENGINE_VERSION);
        com.ixvara.memento.client.MementoClientSettings.debugLogger = log::fine;
    }

    public String getMementoServerUrl() {
        return serverUrl;
    }

    public String getMementoCloudBlobURL() {
        return serverUrl + BLOB_PATH;
    }

    // ---- session and account ----

    /**
     * Signs in with a username or email; the answer gives the session and the username.
     */
    public AuthorizeResult auth(String login, String pass) throws IOException, MementoRequestException {
        // The session fields change only after execute succeeds; a refused sign-in throws and
        // leaves any earlier session as it was.
        AuthorizeResult result = execute(new MementoAuthorizeCommand(login, pass));
        sessionId = result.getSessionId();
        userName = result.getUsername();
        // The password is kept for getUserPass and for recognising a Google sign-in by its mark.
        userPass = pass;
        catalogModerator = result.isModerator();
        return result;
    }

    /**
     * GET register: login, pass, email, slave (true for a user created by a signed-in team
     * owner, who is then its master), name (optional). 406 error codes: "login_exist",
     * "email_exist".
     */
    public void register(String username, String pass, String email, boolean slave, String fullName) throws IOException, MementoRequestException {
        // Sent with the current session, if any, so a signed-in owner can create a team user; a
        // null name is left out.
        execute(new Call<>(sessionId, CMD_REGISTER, MementoResultBase3::new)
                .param("login", username)
                .param("pass", pass)
                .param("email", email)
                .param("slave", slave)
                .param("name", fullName));
    }

    /**
     * Forgets the session locally; the server is not called.
     */
    public void logout() {
        // Every cached account value is cleared, so all the session and account checks below
        // answer false afterwards.
        sessionId = null;
        userName = null;
        userPass = null;
        catalogModerator = false;
        storage = null;
        master = null;
    }

    public boolean isHaveSession() {
        return sessionId != null;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPass() {
        return userPass;
    }

    /**
     * False until getCloudLibraries or getStorage has filled the storage, and again after logout.
     */
    public boolean isCorporate() {
        return storage != null && storage.isCorporate();
    }

    /**
     * Known only after getCloudLibraries, the one call that sets master.
     */
    public boolean isCorporateMemember() {
        return master != null;
    }

    public boolean isCatalogModerator() {
        return catalogModerator;
    }

    public boolean isGoogleSignIn() {
        return userPass != null && userPass.startsWith(MementoAuthorizeCommand.GOOGLE_SIGN_IN_MARK);
    }

    /**
     * A wrong old password answers 503.
     */
    public MementoResultBase changePassword(String oldPass, String newPass) throws IOException, MementoRequestException {
        // The command takes the new password before the old one, the reverse of this method.
        return execute(new MementoChangePasswordCommand(newPass, oldPass, userName));
    }

    /**
     * An unknown email answers 404.
     */
    public MementoResultBase resetPassword(String email) throws IOException, MementoRequestException {
        return execute(new ResetMementoServerPassCommand(email));
    }

    /**
     * POST set_user_info, body {"user", "name", "avatar" (Base64 PNG, absent to keep the old one)};
     * the answer body is the stored UserProfileModel3.
     */
    public UserProfileModel3 setUserPersonalInfo(String user, String fullName, String avatar) throws IOException, MementoRequestException {
        // org.json drops a key put with a null value, so a null avatar is sent absent and the
        // server keeps the old one.
        JSONObject request = new JSONObject().put("user", user).put("name", fullName).put("avatar", avatar);
        BodyResult result = execute(new Call<>(sessionId, CMD_SET_USER_INFO, BodyResult::new).body(request));
        return new Gson().fromJson(result.body.toString(), UserProfileModel3.class);
    }

    // ---- libraries ----

    public MementoGetMyLibrariesCommand3.GetMyLibrariesResult getCloudLibraries() throws IOException, MementoRequestException {
        MementoGetMyLibrariesCommand3.GetMyLibrariesResult result = execute(new MementoGetMyLibrariesCommand3(sessionId));
        // Caches storage and master from the answer; isCorporate and isCorporateMemember read
        // them.
        storage = result.getUserStorage();
        master = result.getMaster();
        return result;
    }

    public MementoGetStorageCommand3.GetStorageResult getStorage() throws IOException, MementoRequestException {
        MementoGetStorageCommand3.GetStorageResult result = execute(new MementoGetStorageCommand3(sessionId));
        storage = result.getUserStorage();
        return result;
    }

    public MementoUploadLibraryCommand3.UploadLibraryResult uploadLibrary(MementoUploadLibraryCommand3.UploadLibrary library) throws IOException, MementoRequestException {
        return execute(new MementoUploadLibraryCommand3(sessionId, library));
    }

    public MementoResultBase3 deleteLibrary(String libUUID) throws IOException, MementoRequestException {
        return execute(new MementoDeleteLibraryCommand3(sessionId, libUUID));
    }

    public MementoPushCommand3.PushResult pushEntries(String libUUID, long modelVersion, long dataVersion, List<EntryModel3> entries) throws IOException, MementoRequestException {
        // The versions tell the server what the client holds; when they are behind, the answer
        // fails with model_not_equal or data_not_equal.
        MementoPushCommand3.PushAttr attr = new MementoPushCommand3.PushAttr(libUUID, modelVersion, dataVersion).addEntry(entries);
        return execute(new MementoPushCommand3(sessionId, attr));
    }

    public MementoPushCommand3.PushResult pushModel(String libUUID, long modelVersion, long dataVersion, MementoPushCommand3.PushAttr.LibraryModelContainer model) throws IOException, MementoRequestException {
        MementoPushCommand3.PushAttr attr = new MementoPushCommand3.PushAttr(libUUID, modelVersion, dataVersion);
        attr.setModel(model);
        return execute(new MementoPushCommand3(sessionId, attr));
    }

    /**
     * Pulls every page: while an answer names a next cursor, the next page is asked for with it,
     * and its entries (and right, if any) are added to the first answer.
     */
    public MementoPullEntriesCommand3.PullEntriesResult pullEntries(String libUUID, long modelVersion, long dataVersion) throws IOException, MementoRequestException {
        // The first request has no cursor; every later page is asked for with the same model and
        // data versions.
        MementoPullEntriesCommand3.PullEntriesResult result = execute(new MementoPullEntriesCommand3(sessionId,
                new MementoPullEntriesCommand3.PullEntriesAttr(libUUID, modelVersion, dataVersion)));
        String cursor = result.getNextCursor();
        while (cursor != null) {
            MementoPullEntriesCommand3.PullEntriesResult page = execute(new MementoPullEntriesCommand3(sessionId,
                    new MementoPullEntriesCommand3.PullEntriesAttr(libUUID, modelVersion, dataVersion, cursor)));
            result.addEntries(page.getEntries());
            // A page without a right keeps the one already held, so the last page that names a
            // right wins.
            if (page.getRight() != null) {
                result.setRight(page.getRight());
            }
            cursor = page.getNextCursor();
        }
        return result;
    }

    public MementoPullModelCommand3.PullModelResult pullModel(String libUUID, long modelVersion, long dataVersion) throws IOException, MementoRequestException {
        return execute(new MementoPullModelCommand3(sessionId, libUUID, modelVersion, dataVersion));
    }

    public MementoSetLibraryWorkplaceCommand3.SetWorkplaceResult pushWorkplace(String libUUID, long modelVersion, long workplaceVersion, Map<String, String> nodes) throws IOException, MementoRequestException {
        return execute(new MementoSetLibraryWorkplaceCommand3(sessionId,
                new MementoSetLibraryWorkplaceCommand3.SetWorkplaceAttr(libUUID, modelVersion, workplaceVersion, nodes)));
    }

    public MementoGetLibraryWorkplaceCommand3.GetWorkplaceResult pullWorkplace(String libUUID, long modelVersion, long workplaceVersion) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryWorkplaceCommand3(sessionId,
                new MementoGetLibraryWorkplaceCommand3.GetWorkplaceAttr(libUUID, modelVersion, workplaceVersion)));
    }

    public MementoGetLibraryRightCommand3.GetLibraryRightResult getRights(String libUUID) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryRightCommand3(sessionId, libUUID));
    }

    /**
     * POST set_right3, body {"uuid": library, "right": LibraryRightModel3}; the right's "user" is
     * a login or email, "@" + group title, or "_all_memento_users_". An all-deny right removes it.
     * The answer {"right": LibraryRightModel3} holds the right as stored, with the resolved login.
     */
    public SetRightResult setRight(String libUUID, LibraryRightModel3 right) throws IOException, MementoRequestException {
        // Gson writes the right to text, then it is parsed back so it nests as a JSON object, not
        // a quoted string.
        JSONObject request = new JSONObject().put("uuid", libUUID).put("right", new JSONObject(new Gson().toJson(right)));
        return execute(new Call<>(sessionId, CMD_SET_RIGHT, SetRightResult::new).body(request));
    }

    public MementoGetLibraryTeamCommand3.GetLibraryTeamResult listLibraryUsers(String libUUID) throws IOException, MementoRequestException {
        return execute(new MementoGetLibraryTeamCommand3(sessionId, libUUID));
    }

    /**
     * GET set_library_group: lib, group (left out to move the library out of any group).
     */
    public MementoResultBase3 setLibraryGroup(String libUUID, Long groupId) throws IOException, MementoRequestException {
        // param drops a null groupId, which is how the library leaves its group.
        return execute(new Call<>(sessionId, CMD_SET_LIBRARY_GROUP, MementoResultBase3::new)
                .param("lib", libUUID)
                .param("group", groupId));
    }

    /**
     * Creates the group when the id is null, otherwise renames it.
     */
    public MementoAddLibrariesGroupCommand3.AddLibrariesGroupResult editLibrariesGroup(Long groupId, String title) throws IOException, MementoRequestException {
        return execute(new MementoAddLibrariesGroupCommand3(sessionId, title).setGroupId(groupId));
    }

    public MementoResultBase deleteLibrariesGroup(long groupId) throws IOException, MementoRequestException {
        return execute(new MementoDeleteLibrariesGroupCommand3(sessionId, groupId));
    }

    /**
     * Lists the history records after the given time, following the "next" cursor through every
     * page.
     */
    public List<EntryHistoryModel3> listHistory(String libUUID, long sinceTime) throws IOException, MementoRequestException {
        List<EntryHistoryModel3> history = new ArrayList<>();
        String cursor = null;
        // A do-while so the first page is asked for with a null cursor; the loop ends on the first
        // page that names no next cursor.
        do {
            MementoListHistoryCommand3.ListHistoryResult page = execute(new MementoListHistoryCommand3(sessionId,
                    new MementoListHistoryCommand3.ListHistoryAttr(libUUID, sinceTime).setStartCursor(cursor)));
            history.addAll(page.getHistory());
            cursor = page.getNextCursor();
        } while (cursor != null);
        return history;
    }

    // ---- comments ----

    /**
     * GET list_comments3: lib, time; answers {"comments": [EntryCommentModel3]} with the comments
     * created or edited after that time.
     */
    public List<EntryCommentModel3> listComments(String libUUID, long sinceTime) throws IOException, MementoRequestException {
        BodyResult result = execute(new Call<>(sessionId, CMD_LIST_COMMENTS, BodyResult::new)
                .param("lib", libUUID)
                .param("time", sinceTime));
        // getJSONArray throws a JSONException when "comments" is missing; the returned list is
        // fixed-size, so callers cannot add to it.
        return Arrays.asList(new Gson().fromJson(result.body.getJSONArray("comments").toString(), EntryCommentModel3[].class));
    }

    /**
     * GET add_comment3: lib, entry (an entry UUID or "root"), m; answers {"id": new comment id}.
     */
    public long addComment(String libUUID, String entryUUID, String message) throws IOException, MementoRequestException {
        BodyResult result = execute(new Call<>(sessionId, CMD_ADD_COMMENT, BodyResult::new)
                .param("lib", libUUID)
                .param("entry", entryUUID)
                .param("m", message));
        // getLong throws a JSONException if the answer lacks "id".
        return result.body.getLong("id");
    }

    /**
     * GET edit_comment3: lib, id, m. Deleting sends the message EntryCommentModel3.DELETED.
     */
    public MementoResultBase3 editComment(String libUUID, long commentId, String message) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, CMD_EDIT_COMMENT, MementoResultBase3::new)
                .param("lib", libUUID)
                .param("id", commentId)
                .param("m", message));
    }

    // ---- template catalog ----

    public ListTemplatesResult listCatalogTemplates(String category) throws IOException, MementoRequestException {
        // Copied to a final local for the anonymous class; the header uses the session as it was
        // when the call started, even if a logout comes in meanwhile.
        final String session = sessionId;
        // The "my" category needs to know the user, so the session goes along here too.
        return execute(new ListTemplatesCommand(category) {
            @Override
            protected void customizeConnection(HttpURLConnection connection) {
                // Without a session no header is sent and the listing is made anonymously.
                if (session != null) {
                    connection.setRequestProperty(MementoCommandWithAuthorizeBase.AUTHORIZATION_HEADER, session);
                }
            }
        });
    }

    /**
     * GET search_templates: q; answers like list_templates.
     */
    public ListTemplatesResult searchCatalogTemplates(String query) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, CMD_SEARCH_TEMPLATES, ListTemplatesResult::new).param("q", query));
    }

    /**
     * GET get_template: id; answers {"body": template JSON text}.
     */
    public GetTemplateResult getCatalogTemplate(long id) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, CMD_GET_TEMPLATE, GetTemplateResult::new).param("id", id));
    }

    /**
     * POST share_template, body {"title", "desc", "icon", "lang", "cat", "body"}.
     */
    public MementoResultBase3 shareTemplate(ShareTemplateController.ShareTemplateItem item) throws IOException, MementoRequestException {
        JSONObject request = new JSONObject()
                .put("title", item.getTitle())
                .put("desc", item.getDesc())
                .put("icon", item.getIcon())
                .put("lang", item.getLang())
                .put("cat", item.getCat())
                .put("body", item.getBodyJson());
        return execute(new Call<>(sessionId, CMD_SHARE_TEMPLATE, MementoResultBase3::new).body(request));
    }

    /**
     * GET set_template_feature: id, featured (true/false); for catalog moderators.
     */
    public MementoResultBase3 setTemplateFeature(long id, boolean featured) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, CMD_SET_TEMPLATE_FEATURE, MementoResultBase3::new)
                .param("id", id)
                .param("featured", featured));
    }

    /**
     * GET delete_template: id.
     */
    public MementoResultBase3 deleteCatalogTemplate(long id) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, CMD_DELETE_TEMPLATE, MementoResultBase3::new).param("id", id));
    }

    // ---- team users and groups ----

    public MementoGetSlaveUsersCommand.SlaveUsersResult getSlaveUsers() throws IOException, MementoRequestException {
        return execute(new MementoGetSlaveUsersCommand(sessionId));
    }

    /**
     * GET set_slave_user_status: user, deleted (true/false).
     */
    public MementoResultBase3 setSlaveUserStatus(String login, boolean deleted) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, CMD_SET_SLAVE_USER_STATUS, MementoResultBase3::new)
                .param("user", login)
                .param("deleted", deleted));
    }

    /**
     * POST set_user_groups, body {"user", "groups": [group ids]}; replaces the user's groups.
     */
    public MementoResultBase3 setUserGroups(String login, Collection<Long> groups) throws IOException, MementoRequestException {
        // An empty collection sends [] and leaves the user in no group.
        JSONObject request = new JSONObject().put("user", login).put("groups", new JSONArray(groups));
        return execute(new Call<>(sessionId, CMD_SET_USER_GROUPS, MementoResultBase3::new).body(request));
    }

    /**
     * GET add_user_group: title; the answer body is the new UserGroupModel3 {"id", "title"}.
     */
    public UserGroupResult addUserGroup(String title) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, CMD_ADD_USER_GROUP, UserGroupResult::new).param("title", title));
    }

    /**
     * GET delete_user_group: id.
     */
    public MementoResultBase3 deleteUserGroup(long groupId) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, CMD_DELETE_USER_GROUP, MementoResultBase3::new).param("id", groupId));
    }

    // ---- access tokens ----

    /**
     * GET list_access_tokens; answers {"tokens": [AccessToken3]}.
     */
    public List<AccessToken3> listAccessTokens() throws IOException, MementoRequestException {
        BodyResult result = execute(new Call<>(sessionId, CMD_LIST_ACCESS_TOKENS, BodyResult::new));
        // As in listComments: a missing "tokens" key throws, and the list is fixed-size.
        return Arrays.asList(new Gson().fromJson(result.body.getJSONArray("tokens").toString(), AccessToken3[].class));
    }

    /**
     * POST edit_access_token, body AccessToken3 (without "id" for a new token); the answer body is
     * the stored AccessToken3.
     */
    public AccessToken3 editAccessToken(AccessToken3 token) throws IOException, MementoRequestException {
        Gson gson = new Gson();
        // Gson leaves null fields out by default, so a token with a null id goes without "id" and
        // is created as new.
        BodyResult result = execute(new Call<>(sessionId, CMD_EDIT_ACCESS_TOKEN, BodyResult::new)
                .body(new JSONObject(gson.toJson(token))));
        return gson.fromJson(result.body.toString(), AccessToken3.class);
    }

    /**
     * GET delete_access_token: id.
     */
    public MementoResultBase3 deleteAccessToken(String id) throws IOException, MementoRequestException {
        return execute(new Call<>(sessionId, CMD_DELETE_ACCESS_TOKEN, MementoResultBase3::new).param("id", id));
    }

    // ---- running commands ----

    /**
     * Runs a command and turns any error answer into a MementoRequestException. A signed-in
     * command refused with 503 means the session is gone, so the app is signed out.
     */
    private <R extends MementoResultBase> R execute(MementoCommandBase<R> command) throws IOException, MementoRequestException {
        R result = command.execute();
        // A 200 answer whose body names an error fails too, not just a non-200 status.
        if (result.getResponseCode() != 200 || result.getError() != null) {
            // Only a command that sent a session, while one is still held and MementoApp.app is
            // set, triggers the sign-out.
            if (result.getResponseCode() == 503 && command instanceof MementoCommandWithAuthorizeBase
                    && sessionId != null && MementoApp.app != null) {
                // execute runs on worker threads, so the event is posted on the FX thread; the
                // exception below is still thrown to the caller.
                Platform.runLater(() -> MementoApp.postEvent(new LogoutEvent()));
            }
            throw new MementoRequestException(result.getResponseCode(), result.getError());
        }
        return result;
    }

    /**
     * A signed-in command that has no class of its own: the name, query parameters and, when
     * given, a JSON body (which makes it a POST).
     */
    private static class Call<R extends MementoResultBase> extends MementoCommandWithAuthorizeBase<R> {
        private final String name;
        private final Supplier<R> resultFactory;
        /**
         * A HashMap, so parameter order is not kept and a repeated key keeps only the last value.
         */
        private final Map<String, String> params = new HashMap<>();
        private String body;

        Call(String sessionId, String name, Supplier<R> resultFactory) {
            super(sessionId);
            this.name = name;
            this.resultFactory = resultFactory;
        }

        /**
         * A null value leaves the parameter out.
         */
        Call<R> param(String key, Object value) {
            if (value != null) {
                // Values go as text: booleans as true or false, numbers in decimal.
                params.put(key, String.valueOf(value));
            }
            return this;
        }

        Call<R> body(JSONObject json) {
            // The body is fixed to text when set; later changes to the JSONObject are not sent.
            body = json.toString();
            return this;
        }

        @Override
        public String getCommandName() {
            return name;
        }

        @Override
        public String getRequestMethod() {
            // POST exactly when a body was set; isHaveRequestBody follows the same test.
            return body != null ? "POST" : "GET";
        }

        @Override
        public Map<String, String> getCommandParams() {
            // a copy, since the base adds cmd_name to the map it gets
            return new HashMap<>(params);
        }

        @Override
        protected boolean isHaveRequestBody() {
            return body != null;
        }

        @Override
        protected void writeOutput(StringWriter stringWriter) throws JSONException {
            stringWriter.append(body);
        }

        @Override
        protected R createResultInstance() {
            // Each execution gets a fresh result from the factory.
            return resultFactory.get();
        }
    }

    /**
     * Keeps the answer body for the methods that read it themselves.
     */
    private static class BodyResult extends MementoResultBase3 {
        private JSONObject body;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);
            // Kept even on an error answer; callers read it only after execute has checked for
            // errors.
            this.body = body;
        }
    }

    public static class SetRightResult extends MementoResultBase3 {
        private LibraryRightModel3 right;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            // An error answer need not carry "right", so parsing is skipped and getRight stays
            // null; execute throws for it anyway.
            if (isHaveError()) {
                return;
            }

            right = new Gson().fromJson(body.getJSONObject("right").toString(), LibraryRightModel3.class);
        }

        public LibraryRightModel3 getRight() {
            return right;
        }
    }

    public static class UserGroupResult extends MementoResultBase3 {
        private UserGroupModel3 group;

        @Override
        public void setBody(JSONObject body) throws JSONException {
            super.setBody(body);

            if (isHaveError()) {
                return;
            }

            // The whole answer body is the group, not a wrapped field.
            group = new Gson().fromJson(body.toString(), UserGroupModel3.class);
        }

        public UserGroupModel3 getGroup() {
            return group;
        }
    }
}
