/*
 * Pulls a library's new entries on a background task, then updates local comments, team members
 * and workplace nodes whenever the server's versions are ahead of the local ones. On success,
 * running on the FX thread, it merges the entries, stores the new data and workplace versions and
 * any rights, and then either restarts the chained next service or starts a push or posts sync
 * complete. A model-mismatch failure starts a PullModelService with this service as its next
 * service, so the entries pull runs again once the structure is current. Other request failures
 * reset the library's rights and post a sync error.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetLibraryTeamCommand3;
import com.ixvara.memento.client3.MementoGetLibraryWorkplaceCommand3;
import com.ixvara.memento.client3.MementoPullEntriesCommand3;
import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.LibraryOperationEvent;
import com.ixvara.mementofx.events.PullEntriesEvent;
import com.ixvara.mementofx.workplace.WorkplaceHelper;
import com.ixvara.mementofx.workplace.WorkplaceLibraryNodeBase;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class PullEntriesService extends Service<MementoPullEntriesCommand3.PullEntriesResult> {
    private LocalLibrary library;
    /**
     * Optional service restarted after a successful pull in place of the push-or-complete step; it
     * is null with the one-argument constructor.
     */
    private Service nextService;

    public PullEntriesService(LocalLibrary library) {
        this.library = library;
    }

    public PullEntriesService(LocalLibrary library, Service nextService) {
        this.library = library;
        this.nextService = nextService;
    }

    @Override
    protected Task<MementoPullEntriesCommand3.PullEntriesResult> createTask() {
        return new Task<MementoPullEntriesCommand3.PullEntriesResult>() {
            @Override
            protected MementoPullEntriesCommand3.PullEntriesResult call() throws Exception {
                MementoApp.postEvent(new LibraryOperationEvent(library.getUuid(), true, CommonStrings.getString("status_syncing_entries")));
                // The local model and data versions are sent; a mismatch reported as
                // isModelNotEqual ends in failed().
                MementoPullEntriesCommand3.PullEntriesResult result =
                        MementoAPI.GET.pullEntries(library.getUuid(), library.getModelVersion(), library.getDataVersion());

                // The comment lookup is skipped when the server's last comment time is 0 or less.
                if (result.getLastCommentTime() > 0){
                    updateLocalComments(result);
                }

                updateLibraryTeam(result);
                updateLibraryWorkplace(result);

                return result;
            }

        };
    }

    private void updateLocalComments(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException {
        // Only comments after the local latest time are fetched. For example, local 1000 and
        // server 1500 lists the comments since 1000 and merges them by id, replacing any stored
        // comment with the same id.
        long localCommentsTime = Database.DB.getLastLibraryCommentTime(library.getUuid());
        if (localCommentsTime < result.getLastCommentTime()){
            List<EntryCommentModel3> comments = MementoAPI.GET.listComments(library.getUuid(), localCommentsTime);
            Map<Long, EntryCommentModel3> localComments = Database.DB.getLibraryComments(library.getUuid());
            // Collectors.toMap throws IllegalStateException if the fetched list holds two comments
            // with the same id.
            localComments.putAll(comments.stream().collect(Collectors.toMap(o -> o.id, o -> o)));
            Database.DB.commit();
            LibrariesCommentsCache.GET.refresh(library.getUuid());
        }
    }

    private void updateLibraryTeam(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException {
        Map<String, LibraryTeam> librariesUsers = Database.DB.librariesUsers();
        LibraryTeam team = librariesUsers.get(library.getUuid());
        // The team is fetched again when none is stored or the stored version is older than the
        // server's.
        if (team == null || team.getVersion() < result.getTeamVersion()){
            MementoGetLibraryTeamCommand3.GetLibraryTeamResult users = MementoAPI.GET.listLibraryUsers(library.getUuid());
            // The team keeps only usernames, while full profiles go to the shared userProfiles map
            // and overwrite earlier ones by username.
            team = new LibraryTeam(users.getTeamUsers()
                    .stream().map(UserProfileModel3::getUsername).collect(Collectors.toSet()), users.getTeamVersion());
            librariesUsers.put(library.getUuid(), team);
            Map<String,UserProfileModel3> userProfiles = Database.DB.userProfiles();
            users.getTeamUsers().forEach(u -> userProfiles.put(u.getUsername(), u));
            Database.DB.commit();
        }
    }

    private void updateLibraryWorkplace(MementoPullEntriesCommand3.PullEntriesResult result) throws IOException, MementoAPI.MementoRequestException {
        // The local workplace version is not raised here; succeeded() stores it from the pull
        // result.
        if (library.getWorkplaceVersion() < result.getWorkplaceVersion()){
            MementoGetLibraryWorkplaceCommand3.GetWorkplaceResult workplace = MementoAPI.GET.pullWorkplace(library.getUuid(), library.getModelVersion(), library.getWorkplaceVersion());
            updateLibraryWorkplace(workplace.getNodes(), false);
            updateLibraryWorkplace(workplace.getSharedNodes(), true);
        }
    }

    /**
     * Each key is "type" or "type.id": the first part selects a node class from
     * WorkplaceHelper.nodes and the second is passed as the id. For example, "x.42" uses the class
     * for "x" with id "42". Unknown types are skipped, and an exception on one node skips only
     * that node.
     */
    protected void updateLibraryWorkplace(Map<String, String> nodes, boolean shared){
        for (Map.Entry<String,String> me : nodes.entrySet()){
            try {
                String[] keys = me.getKey().split("\\.");
                Class<? extends WorkplaceLibraryNodeBase> workplaceNodeClass = WorkplaceHelper.nodes.get(keys[0]);
                if (workplaceNodeClass != null){
                    // newInstance needs an accessible no-argument constructor on the node class.
                    WorkplaceLibraryNodeBase workplaceNode = workplaceNodeClass.newInstance();
                    String secondKey = keys.length > 1 ? keys[1] : null;
                    // "ghost" marks a node deleted on the server
                    if ("ghost".equals(me.getValue())){
                        workplaceNode.delete(secondKey);
                    }
                    else{
                        workplaceNode.parse(me.getValue(), secondKey, library.getUuid(), shared);
                        workplaceNode.save();
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    protected void failed() {
        if (getException() instanceof MementoAPI.MementoRequestException){
            MementoAPI.MementoRequestException mre = (MementoAPI.MementoRequestException)getException();
            // The structure is pulled first, with this service passed as next, so PullModelService
            // restarts this entries pull after it succeeds.
            if (mre.isModelNotEqual()){
                PullModelService pull = new PullModelService(library, this);
                pull.start();
            }
            else {
                // Other request errors reset the library to an empty rights model and show the
                // message found under "sync_error." plus the server's error text.
                library.setRight(new LibraryRightModel3());
                library.persist();
                LibraryOperationEvent.postSyncError(library.getUuid(),
                        CommonStrings.getString("sync_error." + mre.getErrorMessage()));
            }
        }
        else {
            LibraryOperationEvent.postSyncError(library.getUuid(), String.valueOf(getException()));
        }
    }

    @Override
    protected void succeeded() {
        super.succeeded();

        if (getValue().getEntries().size() > 0){
            Database.DB.mergeEntries(library, getValue().getEntries());
        }

        // The library is persisted only when the data or workplace version changed.
        if (library.getDataVersion() != getValue().getDataVersion() || library.getWorkplaceVersion() != getValue().getWorkplaceVersion()) {
            library.setDataVersion(getValue().getDataVersion());
            library.setWorkplaceVersion(getValue().getWorkplaceVersion());
            library.persist();
        }

        if (getValue().getRight() != null){
            library.setRight(getValue().getRight());
            library.persist();
        }

        if (nextService != null){
            nextService.restart();
        }

        MementoApp.postEvent(new PullEntriesEvent(library.getUuid(), getValue().getRight(), getValue().getLastCommentTime()));

        // Pending local commits are pushed only when this pull is not followed by another service.
        if (nextService == null){
            if (Database.DB.isHaveEntriesCloudCommits(library.getUuid())){
                PushEntriesService push = new PushEntriesService(library);
                push.start();
            }
            else{
                LibraryOperationEvent.postSyncComplete(library.getUuid());
            }
        }
    }
}
