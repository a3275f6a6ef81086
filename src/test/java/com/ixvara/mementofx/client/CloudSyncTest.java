/*
 * Checks a round trip through the cloud server started by MementoTestSupport.startCloud. One user
 * registers, then pushes a library, its field model and one entry from a fresh app dir, and
 * downloads them again into a second fresh app dir. Switching dirs works by pointing user.home at
 * an emptied directory, closing the database and search, and initialising them again. The finally
 * block restores user.home and stops the server even when an assertion fails.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoPushCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3.UploadLibrary;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.search.Search;
import com.ixvara.stubs.cloud.CloudServer;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A library pushed by the program's sync services from one fresh app dir is pulled into another.
 */
class CloudSyncTest {
    /**
     * The same library uuid is used on both sides, so the pull can look up exactly what the push
     * sent.
     */
    private static final String LIB = "lib-sync";

    @Test
    void pushFromOneAppDirPullIntoAnother() throws Throwable {
        CloudServer server = MementoTestSupport.startCloud();
        MementoAPI.GET.register("bob", "secret", "bob@example.com", false, null);
        String home = System.getProperty("user.home");
        try {
            // freshAppDir runs before start, so the app starts with user.home already set to the
            // emptied push dir.
            freshAppDir(home + "/push");
            MementoTestSupport.start(true);
            MementoAPI.GET.auth("bob", "secret");
            LocalLibrary library = new LocalLibrary(LIB, "bob", "book");
            library.setTitle("Books");
            // The model version that the server returns for the upload is set on the local library
            // before the library is persisted.
            library.setModelVersion(MementoAPI.GET.uploadLibrary(new UploadLibrary(LIB, "Books", "book", 0, 26)).getModelVersion());
            library.persist();
            FieldTemplate title = MementoTestSupport.template(LIB, "Title", "ft_string", 1);
            MementoTestSupport.storeFields(title);
            // what ModelUtils.updateFieldModel and Entry.persistAndPush start
            Database.DB.putModelCloudCommit(LIB, new MementoPushCommand3.PushAttr.LibraryModelContainer(26).addField(title.createModel()));
            // The model is pushed before the entry, whose content belongs to the Title field.
            MementoTestSupport.runService(new PushModelService(library));
            Entry entry = Entry.createEmpty(ModelUtils.getFields(LIB), LIB);
            FieldContent content = new FieldContent();
            content.setStringContent("Dune");
            entry.getField(title.getUuid()).replaceContent(content);
            entry.persist();
            MementoTestSupport.runService(new PushEntriesService(LIB));
            // After one entry has been pushed, the library's data version is 1.
            assertEquals(1, Database.DB.libraries().get(LIB).getDataVersion());

            // Database and search are closed before user.home moves and initialised after it, so
            // the pull side starts from the new, empty dir.
            Database.DB.close();
            Search.GET.close();
            freshAppDir(home + "/pull");
            Database.DB.init();
            Search.GET.init();
            // Signs in again on the pull side before asking for the cloud library list.
            MementoAPI.GET.auth("bob", "secret");
            MementoTestSupport.runService(new DownloadLibraryService(MementoAPI.GET.getCloudLibraries().getByUUID(LIB)));
            assertEquals("Books", Database.DB.libraries().get(LIB).getTitle());
            assertTrue(Database.DB.fields(LIB).containsKey(title.getUuid()));
            // The entry keeps its uuid through the round trip, and the number 1 given to Title
            // finds its field.
            assertTrue(Database.DB.entries(LIB).get(entry.getUUID()).getFieldByNumber(1).mContent.contains("Dune"));
        } finally {
            System.setProperty("user.home", home);
            server.stop();
        }
    }

    /**
     * deleteDirectory removes the directory with all its contents and does nothing when the
     * directory is missing; only then is user.home pointed at that path.
     */
    private static void freshAppDir(String home) throws Exception {
        FileUtils.deleteDirectory(new File(home));
        System.setProperty("user.home", home);
    }
}
