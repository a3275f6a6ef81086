package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoUploadLibraryCommand3.UploadLibrary;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.mementofx.search.Search;
import com.ixvara.resources.CommonStrings;
import com.ixvara.stubs.cloud.CloudServer;

import java.util.Properties;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A library pushed by the program's sync services from one fresh app dir is pulled into another.
 */
class CloudSyncTest {
    private static final String LIB = "lib-sync";

    @Test
    void pushFromOneAppDirPullIntoAnother() throws Exception {
        CloudServer server = new CloudServer(null);
        Properties config = new Properties();
        config.setProperty("private_server", "true");
        config.setProperty("private_server_host", "localhost:" + server.start(0));
        MementoAPI.GET.init(new MementoClientSettings(config).getMementoServerHost("unused.example"));
        Platform.startup(() -> { });
        MementoApp.app = new MementoApp();
        CommonStrings.GET.init(new CommonStringResourcesProvider());
        MementoAPI.GET.register("bob", "secret", "bob@example.com", false, null);
        String home = System.getProperty("user.home");
        try {
            openAppDir(home + "/push");
            LocalLibrary library = new LocalLibrary(LIB, "bob", "book");
            library.setTitle("Books");
            library.setModelVersion(MementoAPI.GET.uploadLibrary(new UploadLibrary(LIB, "Books", "book", 0, 26)).getModelVersion());
            library.persist();
            FieldTemplate title = new FieldTemplate("f-title", "Title", FieldControllerBase.getController("ft_string"), LIB);
            title.setNumber(1);
            Platform.runLater(() -> ModelUtils.updateFieldModel(title));
            await(() -> !Database.DB.isHaveModelCloudCommits(LIB));

            Entry entry = Entry.createEmpty(ModelUtils.getFields(LIB), LIB);
            FieldContent content = new FieldContent();
            content.setStringContent("Dune");
            entry.getField("f-title").replaceContent(content);
            Platform.runLater(entry::persistAndPush);
            await(() -> Database.DB.libraries().get(LIB).getDataVersion() == 1 && !Database.DB.isHaveEntriesCloudCommits(LIB));

            openAppDir(home + "/pull");
            Platform.runLater(() -> {
                try {
                    new DownloadLibraryService(MementoAPI.GET.getCloudLibraries().getByUUID(LIB)).start();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            await(() -> Database.DB.entries(LIB).containsKey(entry.getUUID()));
            assertEquals("Books", Database.DB.libraries().get(LIB).getTitle());
            assertTrue(Database.DB.entries(LIB).get(entry.getUUID()).getFieldByNumber(1).mContent.contains("Dune"));
        } finally {
            System.setProperty("user.home", home);
            server.stop();
        }
    }

    /**
     * Points the program at a fresh app dir, with its own database and index, and signs in there.
     */
    private static void openAppDir(String home) throws Exception {
        if (System.getProperty("user.home").endsWith("/push")) {
            Database.DB.close();
            Search.GET.close();
        }
        System.setProperty("user.home", home);
        Database.DB.init();
        Search.GET.init();
        MementoAPI.GET.auth("bob", "secret");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
