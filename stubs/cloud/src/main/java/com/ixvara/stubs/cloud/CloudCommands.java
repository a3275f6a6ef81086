// Stand-in for the program's cloud server, written for running and testing the program here: the
// commands of the command path, kept in one JSON tree that CloudServer loads and saves. Google
// sign-in is not checked: it accepts only the program's Google sign-in stand-in, whose credential
// is the email after "stand-in:" (see passMatches).

package com.ixvara.stubs.cloud;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every command of the cloud client, working on one JSON tree: accounts, sessions, libraries (with
 * their entries, history, comments, rights, workplace and files), groups, catalog templates, access
 * tokens and stored blobs. Callers hold the lock; nothing here is thread-safe on its own.
 */
class CloudCommands {
    static final String GOOGLE_SIGN_IN_MARK = "_google_sign_in_token_";
    static final String ALL_USERS = "_all_memento_users_";
    static final int TEMPLATE_ENGINE_VERSION = 26;
    static final long FREE_MAX = 100L * 1024 * 1024;
    static final long FREE_MAX_ONE_FILE = 10L * 1024 * 1024;
    static final int PAGE = 1000;

    /**
     * An error answer: the HTTP status and, for 406, the code for the "error" header.
     */
    static class CloudError extends Exception {
        final int status;
        final String code;

        CloudError(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    final JSONObject root;

    CloudCommands(JSONObject root) {
        this.root = root;
        for (String key : new String[]{"accounts", "sessions", "libraries", "library_groups", "user_groups",
                "templates", "tokens", "blobs"}) {
            if (!root.has(key)) {
                root.put(key, new JSONObject());
            }
        }
    }

    /**
     * Runs one command; host is the address the client used, for the URLs put in answers.
     */
    JSONObject run(String cmd, Map<String, String> p, JSONObject body, String session, String host) throws CloudError {
        String sessionUser = session != null ? obj("sessions").optString(session, null) : null;
        String name = String.valueOf(cmd);
        switch (name) {
            case "auth": return auth(p);
            case "register": return register(p, sessionUser);
            case "change_user_password": return changePassword(p);
            case "reset_pass": return resetPass(p.get("email"));
            case "list_templates": return listTemplates(p.get("category2"), sessionUser);
        }
        if (sessionUser == null) {
            throw new CloudError(503, null);
        }
        String user = sessionUser;
        switch (name) {
            case "get_libs3": return getLibraries(user);
            case "get_storage3": return new JSONObject().put("storage", storage(user));
            case "set_user_info": return setUserInfo(user, body, host);
            case "upload3": return uploadLibrary(user, body);
            case "push3": return push(user, body);
            case "pull3": return pull(user, body);
            case "pull_model3": return pullModel(user, body);
            case "delete_library3": return deleteLibrary(user, body.getString("uuid"));
            case "get_library_right3": return getRights(user, body.getString("uuid"));
            case "get_library_team3": return getTeam(user, body.getString("uuid"));
            case "get_workplace3": return getWorkplace(user, body);
            case "set_workplace3": return setWorkplace(user, body);
            case "get_entries_history": return listHistory(user, body);
            case "set_right3": return setRight(user, body.getString("uuid"), body.getJSONObject("right"));
            case "set_library_group": return setLibraryGroup(user, p.get("lib"), p.get("group"));
            case "add_libraries_group": return editLibrariesGroup(user, p.get("id"), p.get("title"));
            case "delete_library_group": return deleteLibrariesGroup(user, p.get("id"));
            case "list_comments3": return listComments(user, p.get("lib"), Long.parseLong(p.get("time")));
            case "add_comment3": return addComment(user, p.get("lib"), p.get("entry"), p.get("m"));
            case "edit_comment3": return editComment(user, p.get("lib"), p.get("id"), p.get("m"));
            case "search_templates": return searchTemplates(p.get("q"));
            case "get_template": return getTemplate(p.get("id"));
            case "share_template": return shareTemplate(user, body);
            case "set_template_feature": return setTemplateFeature(user, p.get("id"), Boolean.parseBoolean(p.get("featured")));
            case "delete_template": return deleteTemplate(user, p.get("id"));
            case "get_slave_users": return getSlaveUsers(user);
            case "set_slave_user_status": return setSlaveUserStatus(user, p.get("user"), Boolean.parseBoolean(p.get("deleted")));
            case "set_user_groups": return setUserGroups(user, body.getString("user"), body.getJSONArray("groups"));
            case "add_user_group": return addUserGroup(user, p.get("title"));
            case "delete_user_group": return deleteUserGroup(user, p.get("id"));
            case "list_access_tokens": return listAccessTokens(user);
            case "edit_access_token": return editAccessToken(user, body);
            case "delete_access_token": return deleteAccessToken(user, p.get("id"));
            default: throw new CloudError(404, null);
        }
    }

    // ---- accounts ----

    private JSONObject auth(Map<String, String> p) throws CloudError {
        String pass = p.get("pass");
        JSONObject account = p.containsKey("email") ? accountByEmail(p.get("email")) : account(p.get("login"));
        if (account == null || pass == null || !passMatches(account, pass)) {
            throw new CloudError(503, null);
        }
        if (account.optBoolean("deleted")) {
            throw new CloudError(530, null);
        }
        String session = UUID.randomUUID().toString();
        obj("sessions").put(session, account.getString("login"));
        return new JSONObject().put("session", session).put("user", account.getString("login"))
                .put("moderator", account.optBoolean("moderator"));
    }

    private JSONObject register(Map<String, String> p, String sessionUser) throws CloudError {
        String login = p.get("login");
        String pass = p.get("pass");
        boolean google = pass.startsWith(GOOGLE_SIGN_IN_MARK);
        if (google && !pass.equals(googlePass(p.get("email")))) {
            throw new CloudError(406, "google_sign_in");
        }
        if (account(login) != null) {
            throw new CloudError(406, "login_exist");
        }
        if (accountByEmail(p.get("email")) != null) {
            throw new CloudError(406, "email_exist");
        }
        // A Google account has no password of its own: no hash equals the empty one.
        JSONObject account = new JSONObject().put("login", login).put("pass", google ? "" : hash(pass)).put("google", google)
                .put("email", p.get("email")).put("name", p.get("name"))
                .put("groups", new JSONArray()).put("lib_groups", new JSONObject());
        if (Boolean.parseBoolean(p.get("slave"))) {
            // a team user, created by a signed-in owner within the plan's licences
            if (sessionUser == null) {
                throw new CloudError(503, null);
            }
            String master = teamRoot(sessionUser);
            if (activeTeamUsers(master) >= storage(master).getInt("slave_users")) {
                throw new CloudError(406, "users_limit");
            }
            account.put("master", master);
        }
        obj("accounts").put(login, account);
        return new JSONObject();
    }

    /**
     * Google sign-in can't be checked here. The sign-in stand-in's credential stands for it: the
     * mark, then "stand-in:" and the account's email. A Google account takes that credential, or
     * the bare mark that the program sends for a remembered Google sign-in; any other account takes
     * only its password.
     */
    private static boolean passMatches(JSONObject account, String pass) {
        if (account.optBoolean("google")) {
            return pass.equals(GOOGLE_SIGN_IN_MARK) || pass.equals(googlePass(account.getString("email")));
        }
        return !pass.startsWith(GOOGLE_SIGN_IN_MARK) && hash(pass).equals(account.getString("pass"));
    }

    private static String googlePass(String email) {
        return GOOGLE_SIGN_IN_MARK + "stand-in:" + email;
    }

    private JSONObject changePassword(Map<String, String> p) throws CloudError {
        JSONObject account = account(p.get("user"));
        if (account == null || !hash(p.get("old")).equals(account.getString("pass"))) {
            throw new CloudError(503, null);
        }
        account.put("pass", hash(p.get("new")));
        return new JSONObject();
    }

    /**
     * No mail can be sent from here; the answer only tells whether the account exists.
     */
    private JSONObject resetPass(String email) throws CloudError {
        if (accountByEmail(email) == null) {
            throw new CloudError(404, null);
        }
        return new JSONObject();
    }

    private JSONObject setUserInfo(String user, JSONObject body, String host) throws CloudError {
        String login = body.getString("user");
        JSONObject account = account(login);
        if (account == null || !(login.equals(user) || user.equals(account.optString("master")))) {
            throw new CloudError(406, "user_not_found");
        }
        account.put("name", body.optString("name", null));
        if (body.has("avatar")) {
            String key = putBlob(Base64.getDecoder().decode(body.getString("avatar")));
            account.put("avatar", host + "/blob/serve?blob=" + key);
        }
        return profile(login);
    }

    /**
     * The free plan, with whatever a test set for the account (or its team owner) on top.
     */
    JSONObject storage(String user) {
        JSONObject storage = new JSONObject().put("plan", "FREE").put("desktop", "lite").put("corporate", false)
                .put("max", FREE_MAX).put("max_one_file_size", FREE_MAX_ONE_FILE).put("slave_users", 0)
                .put("features", 0).put("quotas", new JSONArray());
        JSONObject plan = account(teamRoot(user)).optJSONObject("plan");
        if (plan != null) {
            plan.keySet().forEach(k -> storage.put(k, plan.get(k)));
        }
        long used = 0;
        for (JSONObject lib : values(obj("libraries"))) {
            if (lib.getString("owner").equals(user)) {
                used += librarySize(lib);
            }
        }
        return storage.put("used", used);
    }

    private JSONObject getLibraries(String user) {
        JSONArray libraries = new JSONArray();
        for (JSONObject lib : values(obj("libraries"))) {
            JSONObject right = rightOf(lib, user);
            if (isOwner(lib, user) || (right != null && !right.getString("user").equals(ALL_USERS) && right.optInt("r") != 0)) {
                libraries.put(descriptor(lib, user));
            }
        }
        JSONArray groups = new JSONArray();
        values(obj("library_groups")).stream().filter(g -> g.getString("owner").equals(user)).forEach(groups::put);
        JSONObject result = new JSONObject().put("libraries", libraries).put("storage", storage(user))
                .put("user_profile", profile(user)).put("libraries_groups", groups);
        return result.put("master", account(user).optString("master", null));
    }

    // ---- libraries ----

    private JSONObject uploadLibrary(String user, JSONObject body) throws CloudError {
        String uuid = body.getString("uuid");
        JSONObject lib = obj("libraries").optJSONObject(uuid);
        if (lib != null && !isOwner(lib, user)) {
            throw new CloudError(406, "access_denied");
        }
        if (lib == null) {
            long now = System.currentTimeMillis();
            JSONObject model = new JSONObject().put("uuid", uuid).put("title", body.optString("title", null))
                    .put("icon", body.optString("icon", null)).put("color", body.optInt("color"))
                    .put("shorter", Long.toString(nextId(), 36));
            lib = new JSONObject().put("uuid", uuid).put("owner", user).put("create_time", now).put("update_time", now)
                    .put("model", model).put("stv", body.optInt("stv")).put("fields", new JSONObject())
                    .put("options", body.optJSONObject("options", new JSONObject())).put("aes", body.optString("aes", null))
                    .put("model_version", 1).put("data_version", 0).put("workplace_version", 0).put("team_version", 0)
                    .put("entries", new JSONObject()).put("history", new JSONArray()).put("comments", new JSONObject())
                    .put("rights", new JSONArray()).put("workplace", new JSONObject()).put("files", new JSONObject());
            putFields(lib, body.optJSONArray("fields"));
            obj("libraries").put(uuid, lib);
        }
        return new JSONObject().put("library", new JSONObject().put("model_version", lib.getLong("model_version"))
                .put("data_version", lib.getLong("data_version")));
    }

    private JSONObject push(String user, JSONObject body) throws CloudError {
        JSONObject lib = readable(body.getString("uuid"), user);
        JSONObject right = isOwner(lib, user) ? null : rightOf(lib, user);
        JSONArray entries = body.optJSONArray("entries", new JSONArray());
        JSONObject model = body.optJSONObject("model");
        if (body.getLong("model_version") != lib.getLong("model_version")) {
            throw new CloudError(406, "model_not_equal");
        }
        if (entries.length() > 0 && body.getLong("data_version") != lib.getLong("data_version")) {
            throw new CloudError(406, "data_not_equal");
        }
        if (model != null && right != null && !right.optBoolean("m")) {
            throw new CloudError(406, "access_denied");
        }
        checkNewFilesFit(lib, entries);

        if (model != null) {
            putFields(lib, model.optJSONArray("fields"));
            JSONObject library = model.optJSONObject("library");
            if (library != null) {
                library.keySet().forEach(k -> lib.getJSONObject("model").put(k, library.get(k)));
            }
            if (model.has("options")) {
                lib.put("options", model.getJSONObject("options"));
            }
            lib.put("stv", Math.max(lib.optInt("stv"), model.optInt("stv")));
            lib.put("model_version", lib.getLong("model_version") + 1);
        }

        JSONObject answer = new JSONObject();
        JSONObject errors = new JSONObject();
        JSONArray needUpload = new JSONArray();
        long version = lib.getLong("data_version") + 1;
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (JSONObject pushed : objects(entries)) {
            String uuid = pushed.getString("uuid");
            JSONObject entry = lib.getJSONObject("entries").optJSONObject(uuid);
            if (!mayChange(lib, right, entry, pushed, user)) {
                errors.put(uuid, "access_denied");
                continue;
            }
            if (entry == null) {
                entry = new JSONObject().put("uuid", uuid).put("ct", pushed.optLong("ct", now))
                        .put("a", user).put("status", 0).put("fields", new JSONObject());
                lib.getJSONObject("entries").put(uuid, entry);
            }
            if (pushed.has("status")) {
                entry.put("status", pushed.getInt("status"));
            }
            entry.put("et", pushed.optLong("et", now)).put("v", version);
            JSONArray historyFields = new JSONArray();
            for (JSONObject field : objects(pushed.optJSONArray("fields", new JSONArray()))) {
                JSONObject stored = storeField(lib, entry, field, user, now, needUpload);
                historyFields.put(outField(lib, stored));
            }
            lib.getJSONArray("history").put(new JSONObject().put("id", nextId()).put("f", historyFields)
                    .put("t", now).put("e", uuid).put("a", user));
            changed = true;
        }
        if (changed) {
            lib.put("data_version", version);
        }
        lib.put("update_time", now);
        answer.put("data_version", lib.getLong("data_version")).put("model_version", lib.getLong("model_version"));
        if (!errors.isEmpty()) {
            answer.put("update_errors", errors);
        }
        if (!needUpload.isEmpty()) {
            answer.put("need_upload_files", needUpload);
        }
        return answer;
    }

    /**
     * Stores one pushed field value. Files the client still holds stay; its local files that the
     * field doesn't have yet get a uid and are asked for.
     */
    private JSONObject storeField(JSONObject lib, JSONObject entry, JSONObject field, String user, long now, JSONArray needUpload) {
        int number = field.getInt("n");
        JSONObject old = entry.getJSONObject("fields").optJSONObject(String.valueOf(number));
        JSONObject stored = new JSONObject().put("n", number).put("c", field.opt("c")).put("t", now).put("a", user);
        if (field.has("f") || field.has("rf")) {
            Set<Long> uids = new LinkedHashSet<>();
            for (JSONObject rf : objects(field.optJSONArray("rf", new JSONArray()))) {
                if (lib.getJSONObject("files").has(String.valueOf(rf.getLong("uid")))) {
                    uids.add(rf.getLong("uid"));
                }
            }
            for (JSONObject lf : objects(field.optJSONArray("f", new JSONArray()))) {
                Long known = knownFile(lib, old, lf);
                if (known == null) {
                    known = nextId();
                    lib.getJSONObject("files").put(String.valueOf(known), new JSONObject().put("uid", known)
                            .put("path", lf.getString("path")).put("hash", lf.optString("hash")).put("size", lf.optLong("size")));
                    needUpload.put(new JSONObject().put("uid", known).put("path", lf.getString("path"))
                            .put("hash", lf.optString("hash")).put("size", lf.optLong("size"))
                            .put("n", number).put("item", entry.getString("uuid")));
                }
                uids.add(known);
            }
            // files the field no longer holds are dropped, with their content
            for (Object uid : old != null ? old.optJSONArray("rf", new JSONArray()) : new JSONArray()) {
                if (!uids.contains(((Number) uid).longValue())) {
                    JSONObject file = (JSONObject) lib.getJSONObject("files").remove(uid.toString());
                    obj("blobs").remove(file != null ? file.optString("blob") : "");
                }
            }
            stored.put("rf", new JSONArray(uids));
        }
        entry.getJSONObject("fields").put(String.valueOf(number), stored);
        return stored;
    }

    /**
     * The uid of the file a field already holds under this path and hash, or null.
     */
    private static Long knownFile(JSONObject lib, JSONObject field, JSONObject lf) {
        for (Object uid : field != null ? field.optJSONArray("rf", new JSONArray()) : new JSONArray()) {
            JSONObject file = lib.getJSONObject("files").optJSONObject(uid.toString());
            if (file != null && file.getString("path").equals(lf.getString("path")) && file.optString("hash").equals(lf.optString("hash"))) {
                return ((Number) uid).longValue();
            }
        }
        return null;
    }

    /**
     * Files not stored yet must each fit the plan's file size, and together its free space.
     */
    private void checkNewFilesFit(JSONObject lib, JSONArray entries) throws CloudError {
        JSONObject storage = storage(lib.getString("owner"));
        long total = 0;
        for (JSONObject entry : objects(entries)) {
            JSONObject stored = lib.getJSONObject("entries").optJSONObject(entry.getString("uuid"));
            for (JSONObject field : objects(entry.optJSONArray("fields", new JSONArray()))) {
                JSONObject old = stored != null ? stored.getJSONObject("fields").optJSONObject(String.valueOf(field.getInt("n"))) : null;
                for (JSONObject lf : objects(field.optJSONArray("f", new JSONArray()))) {
                    if (knownFile(lib, old, lf) != null) {
                        continue;
                    }
                    if (lf.optLong("size") > storage.getLong("max_one_file_size")) {
                        throw new CloudError(406, "too_big_file " + storage.getLong("max_one_file_size"));
                    }
                    total += lf.optLong("size");
                }
            }
        }
        if (total > 0 && storage.getLong("used") + total > storage.getLong("max")) {
            throw new CloudError(406, "full_storage");
        }
    }

    private JSONObject pull(String user, JSONObject body) throws CloudError {
        JSONObject lib = readable(body.getString("uuid"), user);
        checkModel(lib, body);
        JSONObject right = isOwner(lib, user) ? null : rightOf(lib, user);
        long since = body.getLong("data_version");
        List<JSONObject> changed = new ArrayList<>();
        for (JSONObject entry : values(lib.getJSONObject("entries"))) {
            if (entry.getLong("v") > since && (right == null || right.optInt("r") != 2 || user.equals(entry.optString("a")))) {
                changed.add(entry);
            }
        }
        changed.sort(Comparator.<JSONObject>comparingLong(e -> e.getLong("v")).thenComparing(e -> e.getString("uuid")));
        int start = body.has("cursor") ? Integer.parseInt(body.getString("cursor")) : 0;
        int end = Math.min(changed.size(), start + body.optInt("limit", PAGE));
        JSONArray entries = new JSONArray();
        for (JSONObject entry : changed.subList(Math.min(start, end), end)) {
            entries.put(outEntry(lib, entry));
        }
        long lastComment = 0;
        for (JSONObject comment : values(lib.getJSONObject("comments"))) {
            lastComment = Math.max(lastComment, comment.getLong("et"));
        }
        JSONObject answer = new JSONObject().put("data_version", lib.getLong("data_version")).put("entries", entries)
                .put("right", right).put("last_comment_time", lastComment)
                .put("workplace_version", lib.getLong("workplace_version")).put("team_version", lib.getLong("team_version"));
        return end < changed.size() ? answer.put("next", String.valueOf(end)) : answer;
    }

    private JSONObject pullModel(String user, JSONObject body) throws CloudError {
        JSONObject lib = readable(body.getString("uuid"), user);
        if (lib.optInt("stv") > TEMPLATE_ENGINE_VERSION) {
            throw new CloudError(406, "template_engine_old");
        }
        return new JSONObject().put("model_version", lib.getLong("model_version"))
                .put("fields", new JSONArray(values(lib.getJSONObject("fields"))))
                .put("library", lib.getJSONObject("model")).put("options", lib.getJSONObject("options"))
                .put("aes", lib.optString("aes", null));
    }

    /**
     * The owner deletes the library; anyone else only leaves it, dropping their own right.
     */
    private JSONObject deleteLibrary(String user, String uuid) throws CloudError {
        JSONObject lib = readable(uuid, user);
        if (isOwner(lib, user)) {
            for (JSONObject file : values(lib.getJSONObject("files"))) {
                obj("blobs").remove(file.optString("blob"));
            }
            obj("libraries").remove(uuid);
        } else if (removeRight(lib, user)) {
            lib.put("team_version", lib.getLong("team_version") + 1);
        }
        return new JSONObject();
    }

    private JSONObject getRights(String user, String uuid) throws CloudError {
        JSONObject lib = readable(uuid, user);
        JSONObject answer = new JSONObject().put("library", descriptor(lib, user));
        if (isOwner(lib, user) || rightOf(lib, user).optBoolean("m")) {
            answer.put("rights", lib.getJSONArray("rights"));
        }
        return answer;
    }

    private JSONObject setRight(String user, String uuid, JSONObject right) throws CloudError {
        JSONObject lib = readable(uuid, user);
        if (!isOwner(lib, user) && !rightOf(lib, user).optBoolean("m")) {
            throw new CloudError(406, "access_denied");
        }
        String name = right.getString("user");
        right.remove("group");
        if (name.startsWith("@")) {
            JSONObject group = values(obj("user_groups")).stream().filter(g -> g.getString("owner").equals(teamRoot(lib.getString("owner")))
                    && g.getString("title").equals(name.substring(1))).findFirst().orElse(null);
            if (group == null) {
                throw new CloudError(406, "user_not_found");
            }
            right.put("group", new JSONObject().put("id", group.getLong("id")).put("title", group.getString("title")));
        } else if (!name.equals(ALL_USERS)) {
            JSONObject account = name.contains("@") ? accountByEmail(name) : account(name);
            if (account == null || isOwner(lib, account.getString("login"))) {
                throw new CloudError(406, "user_not_found");
            }
            JSONObject profile = profile(account.getString("login"));
            right.put("user", profile.getString("username")).put("email", profile.opt("email"))
                    .put("name", profile.opt("name")).put("avatar", profile.opt("avatar"));
        }
        removeRight(lib, right.getString("user"));
        boolean allDeny = right.optInt("r") == 0 && right.optInt("w") == 0 && right.optInt("d") == 0 && !right.optBoolean("c");
        if (!allDeny) {
            lib.getJSONArray("rights").put(right);
        }
        lib.put("team_version", lib.getLong("team_version") + 1);
        return new JSONObject().put("right", right);
    }

    private JSONObject getTeam(String user, String uuid) throws CloudError {
        JSONObject lib = readable(uuid, user);
        Set<String> logins = new LinkedHashSet<>();
        logins.add(lib.getString("owner"));
        for (JSONObject right : objects(lib.getJSONArray("rights"))) {
            JSONObject group = right.optJSONObject("group");
            if (group != null) {
                values(obj("accounts")).stream().filter(a -> inGroup(a, group.get("id"))).forEach(a -> logins.add(a.getString("login")));
            } else if (!right.getString("user").equals(ALL_USERS)) {
                logins.add(right.getString("user"));
            }
        }
        JSONArray users = new JSONArray();
        logins.stream().filter(l -> account(l) != null).forEach(l -> users.put(profile(l)));
        return new JSONObject().put("users", users).put("team_version", lib.getLong("team_version"));
    }

    /**
     * The user's own nodes, and the owner's widgets when the right shares them (workplace bit 0x10).
     */
    private JSONObject getWorkplace(String user, JSONObject body) throws CloudError {
        JSONObject lib = readable(body.getString("uuid"), user);
        long since = body.optLong("workplace_version");
        JSONObject nodes = nodesSince(lib, user, since, "");
        JSONObject right = isOwner(lib, user) ? null : rightOf(lib, user);
        JSONObject shared = right != null && (right.optInt("work") & 0x10) != 0
                ? nodesSince(lib, lib.getString("owner"), since, "widget.") : new JSONObject();
        return new JSONObject().put("nodes", nodes).put("shared_nodes", shared);
    }

    private JSONObject nodesSince(JSONObject lib, String user, long since, String prefix) {
        JSONObject mine = lib.getJSONObject("workplace").optJSONObject(user, new JSONObject());
        JSONObject nodes = new JSONObject();
        for (String key : mine.keySet()) {
            JSONObject node = mine.getJSONObject(key);
            if (key.startsWith(prefix) && node.getLong("v") > since) {
                nodes.put(key, node.getString("value"));
            }
        }
        return nodes;
    }

    private JSONObject setWorkplace(String user, JSONObject body) throws CloudError {
        JSONObject lib = readable(body.getString("uuid"), user);
        long version = lib.getLong("workplace_version") + 1;
        JSONObject mine = lib.getJSONObject("workplace").optJSONObject(user, new JSONObject());
        JSONObject nodes = body.optJSONObject("nodes", new JSONObject());
        for (String key : nodes.keySet()) {
            mine.put(key, new JSONObject().put("value", nodes.getString(key)).put("v", version));
        }
        lib.getJSONObject("workplace").put(user, mine);
        lib.put("workplace_version", version);
        return new JSONObject().put("workplace_version", version);
    }

    private JSONObject listHistory(String user, JSONObject body) throws CloudError {
        JSONObject lib = readable(body.getString("uuid"), user);
        List<JSONObject> records = new ArrayList<>();
        for (JSONObject record : objects(lib.getJSONArray("history"))) {
            if (record.getLong("t") > body.optLong("last_history_time")) {
                records.add(record);
            }
        }
        int start = body.has("start") ? Integer.parseInt(body.getString("start")) : 0;
        int end = Math.min(records.size(), start + PAGE);
        JSONObject answer = new JSONObject().put("history", new JSONArray(records.subList(Math.min(start, end), end)));
        return end < records.size() ? answer.put("next", String.valueOf(end)) : answer;
    }

    private JSONObject setLibraryGroup(String user, String uuid, String group) throws CloudError {
        readable(uuid, user);
        account(user).getJSONObject("lib_groups").put(uuid, group != null ? Long.valueOf(group) : null);
        return new JSONObject();
    }

    private JSONObject editLibrariesGroup(String user, String id, String title) throws CloudError {
        JSONObject group = id != null ? ownedBy(obj("library_groups"), id, user) : new JSONObject().put("id", nextId()).put("owner", user);
        group.put("title", title);
        obj("library_groups").put(String.valueOf(group.getLong("id")), group);
        return group;
    }

    private JSONObject deleteLibrariesGroup(String user, String id) throws CloudError {
        ownedBy(obj("library_groups"), id, user);
        obj("library_groups").remove(id);
        JSONObject libGroups = account(user).getJSONObject("lib_groups");
        new ArrayList<>(libGroups.keySet()).stream().filter(lib -> String.valueOf(libGroups.get(lib)).equals(id)).forEach(libGroups::remove);
        return new JSONObject();
    }

    // ---- comments ----

    private JSONObject listComments(String user, String uuid, long time) throws CloudError {
        JSONArray comments = new JSONArray();
        values(readable(uuid, user).getJSONObject("comments")).stream().filter(c -> c.getLong("et") > time).forEach(comments::put);
        return new JSONObject().put("comments", comments);
    }

    private JSONObject addComment(String user, String uuid, String entry, String message) throws CloudError {
        JSONObject lib = readable(uuid, user);
        long id = nextId();
        long now = System.currentTimeMillis();
        lib.getJSONObject("comments").put(String.valueOf(id), new JSONObject().put("id", id).put("entry", entry)
                .put("ct", now).put("et", now).put("a", user).put("m", message));
        return new JSONObject().put("id", id);
    }

    /**
     * Only the author or the library owner edits; "%deleted%" as the message marks it deleted.
     */
    private JSONObject editComment(String user, String uuid, String id, String message) throws CloudError {
        JSONObject lib = readable(uuid, user);
        JSONObject comment = lib.getJSONObject("comments").optJSONObject(id);
        if (comment == null || !(user.equals(comment.getString("a")) || isOwner(lib, user))) {
            throw new CloudError(406, "access_denied");
        }
        comment.put("m", message).put("et", System.currentTimeMillis());
        return new JSONObject();
    }

    // ---- catalog ----

    private JSONObject listTemplates(String category, String user) throws CloudError {
        List<JSONObject> templates = values(obj("templates"));
        if ("my".equals(category)) {
            if (user == null) {
                throw new CloudError(503, null);
            }
            templates.removeIf(t -> !t.getString("author").equals(user));
        } else if ("features".equals(category)) {
            templates.removeIf(t -> !t.optBoolean("featured"));
        } else if (category != null && category.matches("\\d+")) {
            templates.removeIf(t -> t.optInt("cat") != Integer.parseInt(category));
        }
        templates.sort(Comparator.comparingLong((JSONObject t) -> "popular".equals(category) ? t.getLong("used") : t.getLong("time")).reversed());
        return templateList(templates);
    }

    private JSONObject searchTemplates(String query) {
        String q = query.toLowerCase();
        List<JSONObject> templates = values(obj("templates"));
        templates.removeIf(t -> !(t.optString("title") + " " + t.optString("desc")).toLowerCase().contains(q));
        return templateList(templates);
    }

    private JSONObject templateList(List<JSONObject> templates) {
        JSONArray list = new JSONArray();
        for (JSONObject t : templates) {
            JSONObject item = new JSONObject(t.toMap());
            item.remove("body");
            list.put(item);
        }
        return new JSONObject().put("templates", list);
    }

    private JSONObject getTemplate(String id) throws CloudError {
        JSONObject template = obj("templates").optJSONObject(id);
        if (template == null) {
            throw new CloudError(406, "template_not_found");
        }
        template.put("used", template.getLong("used") + 1);
        return new JSONObject().put("body", template.getString("body"));
    }

    private JSONObject shareTemplate(String user, JSONObject body) {
        long id = nextId();
        obj("templates").put(String.valueOf(id), new JSONObject().put("id", id).put("title", body.optString("title"))
                .put("desc", body.optString("desc")).put("icon", body.optString("icon")).put("lang", body.optString("lang"))
                .put("cat", body.optInt("cat")).put("body", body.getString("body")).put("author", user)
                .put("used", 0).put("time", System.currentTimeMillis()).put("featured", false));
        return new JSONObject();
    }

    private JSONObject setTemplateFeature(String user, String id, boolean featured) throws CloudError {
        JSONObject template = obj("templates").optJSONObject(id);
        if (template == null || !account(user).optBoolean("moderator")) {
            throw new CloudError(406, "access_denied");
        }
        template.put("featured", featured);
        return new JSONObject();
    }

    private JSONObject deleteTemplate(String user, String id) throws CloudError {
        JSONObject template = obj("templates").optJSONObject(id);
        if (template == null || !(user.equals(template.getString("author")) || account(user).optBoolean("moderator"))) {
            throw new CloudError(406, "access_denied");
        }
        obj("templates").remove(id);
        return new JSONObject();
    }

    // ---- team users and groups ----

    private JSONObject getSlaveUsers(String user) {
        String master = teamRoot(user);
        JSONArray users = new JSONArray();
        for (JSONObject a : values(obj("accounts"))) {
            if (master.equals(a.optString("master"))) {
                users.put(new JSONObject().put("l", a.getString("login")).put("e", a.opt("email")).put("d", a.optBoolean("deleted"))
                        .put("a", a.opt("avatar")).put("n", a.opt("name")).put("g", a.getJSONArray("groups")));
            }
        }
        JSONArray groups = new JSONArray();
        values(obj("user_groups")).stream().filter(g -> g.getString("owner").equals(master))
                .forEach(g -> groups.put(new JSONObject().put("id", g.getLong("id")).put("title", g.getString("title"))));
        JSONObject storage = storage(master);
        return new JSONObject().put("users", users).put("groups", groups).put("storage", storage)
                .put("left_users", Math.max(0, storage.getInt("slave_users") - activeTeamUsers(master)));
    }

    private JSONObject setSlaveUserStatus(String user, String login, boolean deleted) throws CloudError {
        JSONObject account = teamUser(user, login);
        if (!deleted && account.optBoolean("deleted") && activeTeamUsers(user) >= storage(user).getInt("slave_users")) {
            throw new CloudError(406, "users_limit");
        }
        account.put("deleted", deleted);
        if (deleted) {
            obj("sessions").toMap().forEach((s, l) -> {
                if (login.equals(l)) {
                    obj("sessions").remove(s);
                }
            });
        }
        return new JSONObject();
    }

    private JSONObject setUserGroups(String user, String login, JSONArray groups) throws CloudError {
        JSONObject account = login.equals(user) ? account(user) : teamUser(user, login);
        for (Object id : groups) {
            ownedBy(obj("user_groups"), id.toString(), teamRoot(user));
        }
        account.put("groups", groups);
        return new JSONObject();
    }

    private JSONObject addUserGroup(String user, String title) {
        long id = nextId();
        JSONObject group = new JSONObject().put("id", id).put("title", title).put("owner", user);
        obj("user_groups").put(String.valueOf(id), group);
        return new JSONObject().put("id", id).put("title", title);
    }

    /**
     * The group leaves its members and takes its library rights with it.
     */
    private JSONObject deleteUserGroup(String user, String id) throws CloudError {
        ownedBy(obj("user_groups"), id, user);
        obj("user_groups").remove(id);
        for (JSONObject account : values(obj("accounts"))) {
            JSONArray groups = new JSONArray();
            account.getJSONArray("groups").forEach(g -> {
                if (!g.toString().equals(id)) {
                    groups.put(g);
                }
            });
            account.put("groups", groups);
        }
        for (JSONObject lib : values(obj("libraries"))) {
            JSONArray rights = new JSONArray();
            objects(lib.getJSONArray("rights")).stream().filter(r -> r.optJSONObject("group") == null
                    || !String.valueOf(r.getJSONObject("group").get("id")).equals(id)).forEach(rights::put);
            lib.put("rights", rights);
        }
        return new JSONObject();
    }

    // ---- access tokens ----

    private JSONObject listAccessTokens(String user) {
        JSONArray tokens = new JSONArray();
        values(obj("tokens")).stream().filter(t -> t.getString("owner").equals(user)).forEach(t -> tokens.put(publicToken(t)));
        return new JSONObject().put("tokens", tokens);
    }

    private JSONObject editAccessToken(String user, JSONObject body) throws CloudError {
        JSONObject token = body.has("id") ? ownedBy(obj("tokens"), body.getString("id"), user)
                : new JSONObject().put("id", UUID.randomUUID().toString().replace("-", ""))
                        .put("owner", user).put("creation_time", System.currentTimeMillis());
        token.put("access", body.optInt("access")).put("libraries", body.optJSONArray("libraries", new JSONArray()));
        obj("tokens").put(token.getString("id"), token);
        return publicToken(token);
    }

    private JSONObject deleteAccessToken(String user, String id) throws CloudError {
        ownedBy(obj("tokens"), id, user);
        obj("tokens").remove(id);
        return new JSONObject();
    }

    private static JSONObject publicToken(JSONObject token) {
        JSONObject copy = new JSONObject(token.toMap());
        copy.remove("owner");
        return copy;
    }

    // ---- files (called by CloudServer for the blob paths) ----

    /**
     * Stores an uploaded file of a library under the uid its push was given.
     */
    void upload(String libUUID, String uid, byte[] content) throws CloudError {
        JSONObject lib = obj("libraries").optJSONObject(libUUID);
        JSONObject file = lib != null ? lib.getJSONObject("files").optJSONObject(uid) : null;
        if (file == null) {
            throw new CloudError(404, null);
        }
        if (content.length > storage(lib.getString("owner")).getLong("max_one_file_size")) {
            throw new CloudError(413, null);
        }
        obj("blobs").remove(file.optString("blob"));
        file.put("blob", putBlob(content)).put("size", content.length);
    }

    /**
     * The content of a blob key, or of a library file by its uid; null when there is none.
     */
    byte[] blob(String key, String libUUID, String uid) {
        if (key == null) {
            JSONObject lib = obj("libraries").optJSONObject(String.valueOf(libUUID));
            JSONObject file = lib != null && uid != null ? lib.getJSONObject("files").optJSONObject(uid) : null;
            key = file != null ? file.optString("blob", null) : null;
        }
        String content = key != null ? obj("blobs").optString(key, null) : null;
        return content != null ? Base64.getDecoder().decode(content) : null;
    }

    /**
     * A library address names the library by its short code (".../s/CODE"), by owner and alias
     * (".../OWNER/ALIAS") or by its UUID.
     */
    String findLibrary(String uri) {
        String[] parts = uri.replaceAll("[?#].*$", "").replaceAll("/+$", "").split("/");
        String last = parts[parts.length - 1];
        String before = parts.length > 1 ? parts[parts.length - 2] : "";
        for (JSONObject lib : values(obj("libraries"))) {
            JSONObject model = lib.getJSONObject("model");
            if (lib.getString("uuid").equals(last) || ("s".equals(before) && last.equals(model.optString("shorter")))
                    || (before.equals(lib.getString("owner")) && last.equals(model.optString("alias", null)))) {
                return lib.getString("uuid");
            }
        }
        return null;
    }

    // ---- helpers ----

    JSONObject account(String login) {
        return login != null ? obj("accounts").optJSONObject(login) : null;
    }

    private JSONObject accountByEmail(String email) {
        return values(obj("accounts")).stream().filter(a -> email != null && email.equalsIgnoreCase(a.optString("email")))
                .findFirst().orElse(null);
    }

    private JSONObject profile(String login) {
        JSONObject account = account(login);
        return new JSONObject().put("username", login).put("name", account.opt("name"))
                .put("email", account.opt("email")).put("avatar", account.opt("avatar"));
    }

    /**
     * The account that owns a team: the master of a team user, otherwise the account itself.
     */
    private String teamRoot(String login) {
        return account(login).optString("master", login);
    }

    private int activeTeamUsers(String master) {
        return (int) values(obj("accounts")).stream().filter(a -> master.equals(a.optString("master")) && !a.optBoolean("deleted")).count();
    }

    private JSONObject teamUser(String user, String login) throws CloudError {
        JSONObject account = account(login);
        if (account == null || !user.equals(account.optString("master"))) {
            throw new CloudError(406, "user_not_found");
        }
        return account;
    }

    private JSONObject ownedBy(JSONObject items, String id, String user) throws CloudError {
        JSONObject item = items.optJSONObject(String.valueOf(id));
        if (item == null || !item.getString("owner").equals(user)) {
            throw new CloudError(406, "not_found");
        }
        return item;
    }

    private static boolean isOwner(JSONObject lib, String user) {
        return lib.getString("owner").equals(user);
    }

    /**
     * The user's right on a library: given to the user, to one of the user's groups, or to all
     * users, in that order; null when there is none.
     */
    private JSONObject rightOf(JSONObject lib, String user) {
        List<JSONObject> rights = objects(lib.getJSONArray("rights"));
        for (JSONObject right : rights) {
            if (right.getString("user").equals(user)) {
                return right;
            }
        }
        for (JSONObject right : rights) {
            JSONObject group = right.optJSONObject("group");
            if (group != null && inGroup(account(user), group.get("id"))) {
                return right;
            }
        }
        return rights.stream().filter(r -> r.getString("user").equals(ALL_USERS)).findFirst().orElse(null);
    }

    private static boolean inGroup(JSONObject account, Object groupId) {
        return account.getJSONArray("groups").toList().stream().anyMatch(id -> id.toString().equals(groupId.toString()));
    }

    private boolean removeRight(JSONObject lib, String user) {
        JSONArray rights = lib.getJSONArray("rights");
        for (int i = 0; i < rights.length(); i++) {
            if (rights.getJSONObject(i).getString("user").equals(user)) {
                rights.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * A library the user may read, or the 406 answer.
     */
    private JSONObject readable(String uuid, String user) throws CloudError {
        JSONObject lib = obj("libraries").optJSONObject(uuid);
        if (lib == null) {
            throw new CloudError(406, "library_not_found");
        }
        JSONObject right = rightOf(lib, user);
        if (!isOwner(lib, user) && (right == null || right.optInt("r") == 0)) {
            throw new CloudError(406, "access_denied");
        }
        return lib;
    }

    private void checkModel(JSONObject lib, JSONObject body) throws CloudError {
        if (lib.optInt("stv") > TEMPLATE_ENGINE_VERSION) {
            throw new CloudError(406, "template_engine_old");
        }
        if (body.getLong("model_version") != lib.getLong("model_version")) {
            throw new CloudError(406, "model_not_equal");
        }
    }

    /**
     * Creating needs "c"; moving to the trash or deleting needs "d", other changes "w". Level 1
     * allows any entry, 2 the user's own, 3 those whose condition field holds the user.
     */
    private boolean mayChange(JSONObject lib, JSONObject right, JSONObject entry, JSONObject pushed, String user) {
        if (right == null) {
            return true;
        }
        if (entry == null) {
            return right.optBoolean("c");
        }
        boolean removing = pushed.has("status") && pushed.getInt("status") != entry.optInt("status");
        String kind = removing ? "delete" : "write";
        int level = right.optInt(removing ? "d" : "w");
        if (level == 1 || (level == 2 && user.equals(entry.optString("a")))) {
            return true;
        }
        if (level == 3) {
            for (JSONObject condition : objects(right.optJSONArray("conditions", new JSONArray()))) {
                JSONObject field = entry.getJSONObject("fields").optJSONObject(condition.optString("condition"));
                if (kind.equals(condition.optString("right")) && field != null && field.optString("c").contains("\"" + user + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void putFields(JSONObject lib, JSONArray fields) {
        if (fields != null) {
            for (JSONObject field : objects(fields)) {
                lib.getJSONObject("fields").put(field.getString("uuid"), field);
            }
        }
    }

    private JSONObject descriptor(JSONObject lib, String user) {
        long entries = values(lib.getJSONObject("entries")).stream().filter(e -> e.optInt("status") != 2).count();
        Object group = account(user).getJSONObject("lib_groups").opt(lib.getString("uuid"));
        return new JSONObject().put("model", lib.getJSONObject("model")).put("owner", lib.getString("owner"))
                .put("create_time", lib.getLong("create_time")).put("update_time", lib.getLong("update_time"))
                .put("entries", entries).put("size", librarySize(lib)).put("files_count", lib.getJSONObject("files").length())
                .put("right", isOwner(lib, user) ? null : rightOf(lib, user))
                .put("custom_icon", lib.getJSONObject("options").opt("custom_icon"))
                .put("encrypted", lib.opt("aes") != null).put("frozen", false).put("group", group);
    }

    /**
     * The bytes of its uploaded files and of its entries' values.
     */
    private static long librarySize(JSONObject lib) {
        long size = 0;
        for (JSONObject file : values(lib.getJSONObject("files"))) {
            size += file.has("blob") ? file.getLong("size") : 0;
        }
        for (JSONObject entry : values(lib.getJSONObject("entries"))) {
            size += entry.getJSONObject("fields").toString().length();
        }
        return size;
    }

    private JSONObject outEntry(JSONObject lib, JSONObject entry) {
        JSONArray fields = new JSONArray();
        values(entry.getJSONObject("fields")).forEach(f -> fields.put(outField(lib, f)));
        return new JSONObject().put("uuid", entry.getString("uuid")).put("status", entry.optInt("status"))
                .put("ct", entry.getLong("ct")).put("et", entry.getLong("et")).put("a", entry.opt("a")).put("fields", fields);
    }

    /**
     * A stored field value as the client reads it: its files as RemoteFileModel3, with the blob
     * key once the file is uploaded.
     */
    private static JSONObject outField(JSONObject lib, JSONObject field) {
        JSONObject out = new JSONObject(field.toMap());
        if (field.has("rf")) {
            JSONArray files = new JSONArray();
            for (Object uid : field.getJSONArray("rf")) {
                JSONObject file = lib.getJSONObject("files").optJSONObject(uid.toString());
                if (file != null) {
                    files.put(file);
                }
            }
            out.put("rf", files);
        }
        return out;
    }

    private String putBlob(byte[] content) {
        String key = UUID.randomUUID().toString().replace("-", "");
        obj("blobs").put(key, Base64.getEncoder().encodeToString(content));
        return key;
    }

    private long nextId() {
        long id = root.optLong("next_id", 1);
        root.put("next_id", id + 1);
        return id;
    }

    private JSONObject obj(String key) {
        return root.getJSONObject(key);
    }

    private static List<JSONObject> values(JSONObject map) {
        List<JSONObject> list = new ArrayList<>();
        map.keySet().forEach(k -> list.add(map.getJSONObject(k)));
        return list;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static String hash(String pass) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
