/*
 * Wraps one H2 MVStore file as an app-wide singleton and hands out named maps for options,
 * libraries, entries, pending cloud commits, comments, history and other data. Most map names join
 * a prefix with a library UUID, so each library gets its own maps. init must run before any other
 * method, because store is null until then. Auto-commit is off, so writes are persisted only when
 * commit runs: directly, at the end of bulk operations, or through lateCommit's one-second
 * debounce.
 */
package com.ixvara.mementofx.db;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.EntryHistoryModel3;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldTemplateModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.controllers.library.EntriesViewType;
import com.ixvara.mementofx.db.models.CloudFileTaskItem;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.EntryCommitItem;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.db.store.FilePathAsync;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.utils.SetMapWrapper;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.mementofx.workplace.WorkplaceLibraryNodeBase;
import com.sun.istack.NotNull;

import java.io.File;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.h2.mvstore.MVStore;
import org.h2.store.fs.FilePath;
import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;

public enum Database  {
	/**
	 * The only instance; every caller shares the same store.
	 */
	DB;

	private final static Logger log = Logger.getLogger(Database.class.getName());
	/**
	 * Null until init opens it with auto-commit disabled.
	 */
	private MVStore store;

	/**
	 * Runs commit on the JavaFX application thread one second after the last restart.
	 */
	final Timer lateCommitTimer = FxTimer.create(Duration.ofSeconds(1), this::commit);


	public void init(){
		File dbFile = new File(new File(SystemUtils.getAppDir(),"database3"),"memento.mv");
		log.info("Start init database "+dbFile.getPath());
		// Creates the database directory on first run so the store file can be opened.
		if (!dbFile.getParentFile().exists()){
			dbFile.getParentFile().mkdirs();
		}
		// Registers FilePathAsync so that the "async:" prefix on the file name below is handled by
		// it.
		FilePath.register(new FilePathAsync());
		store = new MVStore.Builder().fileName("async:" + dbFile.getPath()).autoCommitDisabled().open();
		log.info("Success init database");
	}

	public void commit(){
		store.commit();
	}
	public void close(){
		store.close();
	}

	public void lateCommit(){
		// Each call restarts the timer, so a burst of calls leads to a single commit one second
		// after the last call.
		lateCommitTimer.restart();
	}


	public Map<String, Integer> libraryOptionsInt(String libUUID){
		return store.openMap("options_int_"+libUUID);
	}

	public Map<String, String> libraryOptionsString(String libUUID){
		return store.openMap("options_string_"+libUUID);
	}

	public Map<String, String> mainOptionsString(){
		return store.openMap("options_string");
	}

	/**
	 * Favorites are kept as the keys of a store map, wrapped so they can be used as a Set.
	 */
	public Set<String> favorites(String libUUID){
		return new SetMapWrapper<>(store.openMap("fav_"+libUUID));
	}

	public Map<String, PrefillEntry> prefilled(String libUUID){
		return store.openMap("prefilled_"+libUUID);
	}

	public Map<String, LibraryFilter> filters(String libUUID){
		return store.openMap("filters_"+libUUID);
	}

	public Map<String, Widget> widgets(String libUUID){
		return store.openMap("widgets_"+libUUID);
	}

	public Map<String, LocalLibrary> libraries(){
		return store.openMap("libraries");
	}

	public Map<String, String> triggerPermissions(){
		return store.openMap("triggers_permissions");
	}

	public Map<String, FieldTemplateModel3> fields(String libUUID){
		return store.openMap("fields_"+libUUID);
	}

	public Map<String, EntryModel3> entries(String libUUID){
		return store.openMap("entries_"+libUUID);
	}

	public Map<Long, CloudFileTaskItem> cloudFilesTasks(){
		return store.openMap("cloud_files_tasks");
	}

	public Map<String, EntryCommitItem> entriesCloudCommits(String libUUID){
		return store.openMap("entries_cloud_commits_"+libUUID);
	}

	/**
	 * Opens one map per library and field number; library "L" with field 3 gives
	 * "uploaded_files_ids_L_3".
	 */
	public Map<String, Long> uploadedFilesIds(String libUUID, int fieldNumber){
		return store.openMap("uploaded_files_ids_"+libUUID+ '_'+fieldNumber);
	}

	public void putEntriesCloudCommit(String libUUID, EntryCommitItem entryCommitItem){
		// Random keys store each queued commit as a separate record, even when several are for the
		// same entry.
		entriesCloudCommits(libUUID).put(UUID.randomUUID().toString(), entryCommitItem);
	}

	public void putModelCloudCommit(String libUUID, MementoPushCommand3.PushAttr.LibraryModelContainer modelContainer){
		// Model commits are stored as Gson JSON text rather than as objects.
		modelCloudCommits(libUUID).put(UUID.randomUUID().toString(), ModelUtils.gson.toJson(modelContainer));
	}

	public Map<String, String> modelCloudCommits(String libUUID){
		return store.openMap("model_cloud_commits_" + libUUID);
	}

	public boolean isHaveModelCloudCommits(String libUUID){
		return !modelCloudCommits(libUUID).isEmpty();
	}

	public boolean isHaveEntriesCloudCommits(String libUUID){
		return !entriesCloudCommits(libUUID).isEmpty();
	}
	public void putWorkplaceCloudCommit(String libUUID, WorkplaceLibraryNodeBase node){
		// Keyed by node key, so a later change to the same node replaces the earlier pending one.
		workplaceCloudCommits(libUUID).put(node.getWorkplaceNodeKey(), node.getWorkplaceNodeValue());
	}

	public Map<String, String> workplaceCloudCommits(String libUUID){
		return store.openMap("workplace_cloud_commits_"+libUUID);
	}

	public boolean isHaveWorkplaceCloudCommits(String libUUID){
		return !workplaceCloudCommits(libUUID).isEmpty();
	}

	public void putEntries(LocalLibrary library, Collection<EntryModel3> entries){
		// Collectors.toMap throws IllegalStateException if two incoming entries share a UUID.
		entries(library.getUuid()).putAll(entries.stream().collect(Collectors.toMap(EntryModel3::getUUID, e -> e)));
		commit();
		// The commit comes before cache invalidation and indexing; entries of encrypted libraries
		// are never added to the search index.
		ModelCache.invalidateEntriesCache(library.getUuid());
		if (!library.isEncrypted()) {
			Search.GET.index(library.getUuid(), entries);
		}
	}

	public void mergeEntries(LocalLibrary library, Collection<EntryModel3> entries){
		Map<String, EntryCommitItem> commits = entriesCloudCommits(library.getUuid());
		Map<String,EntryModel3> localEntries = entries(library.getUuid());

		entries.forEach(es -> mergeEntry(localEntries, commits, es));

		commit();
		ModelCache.invalidateEntriesCache(library.getUuid());
		if (!library.isEncrypted()) {
			Search.GET.index(library.getUuid(), entries);
		}
	}

	/**
	 * Mutates the incoming entry in place and then stores it over the local one. Example: the
	 * local entry has fields 1 and 2, the incoming one has only 1, and field 1 has a pending
	 * commit; the stored result holds local field 1 and local field 2.
	 */
	private void mergeEntry(Map<String, EntryModel3> localEntries, Map<String, EntryCommitItem> commits, EntryModel3 entry) {
		EntryModel3 localEntry = localEntries.get(entry.getUUID());
		if (localEntry == null){
			// A deleted entry that is not stored locally is skipped, so it is never written.
			if (entry.getStatus() == EntryModel3.STATUS_DELETED) {
				return;
			}
		} else {
			List<Map.Entry<String, EntryCommitItem>> localCommits = ModelUtils.findEntryCommits(entry.getUUID(), commits);

			// local values of fields with pending commits override the incoming ones
			for (FieldValueModel3 f : localEntry.mFieldValues){
				// Fields missing from the incoming entry are carried over from the local copy.
				if (entry.getFieldByNumber(f.mNumber) == null){
					entry.mFieldValues.add(f);
				} else {
					List<String> localFieldCommits = ModelUtils.findEntryCommitsByField(localCommits, f.getNumber());
					if (localFieldCommits.size() > 0) {
						// The incoming field is removed before the local one is added, so each
						// field number appears once.
						entry.mFieldValues.remove(entry.getFieldByNumber(f.mNumber));
						entry.mFieldValues.add(f);
					}
				}
			}
		}
		localEntries.put(entry.getUUID(), entry);
	}

	public EntriesViewType getEntriesViewType(String key){
		// A missing key falls back to LIST; valueOf throws if a stored name matches no constant.
		return EntriesViewType.valueOf(getEntriesViewTypeMap().getOrDefault(key, EntriesViewType.LIST.name()));
	}

	@NotNull
	public Map<String, String> getEntriesViewTypeMap() {
		return store.openMap("entries_view_type");
	}

	public void setEntriesViewType(String key, EntriesViewType type) {
		getEntriesViewTypeMap().put(key, type.name());
		// Commits right away rather than waiting for a later commit.
		commit();
	}

	public SortOptions getSortOptions(String key, SortOptions defaultOptions){
		// The cast relies on this map holding only what putSortOptions stored.
		return (SortOptions) store.openMap("sort_options").getOrDefault(key, defaultOptions);
	}

	public void putSortOptions(String key, SortOptions options){
		store.openMap("sort_options").put(key, options);
		commit();
	}

	public Map<String, Long> librariesAccessTime(){
		return store.openMap("libraries_access_time_map");
	}

	public Map<String, LibraryDescriptor3> publicLibraries(){
		return store.openMap("public_libraries");
	}

	public long getLastLibraryCommentTime(String libUUID){
		// Returns the newest comment edit time, or 0 when the library has no comments.
		return getLibraryComments(libUUID).values().stream().map(e -> e.editTime).max(Long::compareTo).orElse(0L);
	}

	public Map<Long, EntryCommentModel3> getLibraryComments(String libUUID) {
		return store.openMap("comments_"+libUUID);
	}

	public Map<Long, EntryHistoryModel3> getLibraryHistory(String libUUID) {
		return store.openMap("versions_history_"+libUUID);
	}

	public long getLastLibraryHistoryTime(String libUUID){
		// Returns the newest history time, or 0 when the library has no history.
		return getLibraryHistory(libUUID).values().stream().map(e -> e.time).max(Long::compareTo).orElse(0L);
	}

	public Set<Long> getReadCommentIds(String libUUID){
		return new SetMapWrapper<>(store.openMap("read_comments_ids_"+libUUID));
	}

	public void deleteLibrary(String libUUID) {
		// Removes the search index and the library's stored data first, then persists all removals
		// with a single commit at the end.
		Search.GET.deleteLibrary(libUUID);
		Database.DB.publicLibraries().remove(libUUID);
		Database.DB.libraries().remove(libUUID);

		Database.DB.fields(libUUID).clear();
		Database.DB.filters(libUUID).clear();
		Database.DB.entries(libUUID).clear();
		Database.DB.entriesCloudCommits(libUUID).clear();
		Database.DB.modelCloudCommits(libUUID).clear();
		Database.DB.favorites(libUUID).clear();
		Database.DB.librariesAccessTime().remove(libUUID);
		Database.DB.librariesUsers().remove(libUUID);
		Database.DB.getLibraryComments(libUUID).clear();
		Database.DB.getLibraryHistory(libUUID).clear();
		Database.DB.commit();
	}

	public Map<String, UserProfileModel3> userProfiles(){
		return store.openMap("user_profiles");
	}

	public Map<String, LibraryTeam> librariesUsers() {
			return store.openMap("libraries_users");
	}

	public UserProfileModel3 getUserProfile(String login) {
		// An unknown login gets a new profile holding only the username, and that profile is not
		// saved; the default object is built on every call.
		return userProfiles().getOrDefault(login, new UserProfileModel3().setUsername(login));
	}

	public List<LocalLibrary> listEnabledLibraries(){
		// Keeps only libraries the app reports as active, sorted by their natural order.
		return Database.DB.libraries().values().stream().filter(l -> MementoApp.isActiveLibrary(l.getUuid())).sorted().collect(Collectors.toList());
	}

	public Map<String, Dashboard> dashboards(){
		// The map name includes the current user name, so each user has separate dashboards.
		return store.openMap("dashboards_" + MementoAPI.GET.getUserName());
	}
}
