/*
 * Starts the whole program from Main on its own thread, in a fresh home directory, against a local
 * cloud server. An account and its library are created on that server while the sign-in window
 * waits. The tests run in a fixed order against the one running app, and the second test expects
 * the user the first signed in. They find windows and controls by polling with await, which runs
 * each probe on the FX thread.
 */
package com.ixvara.mementofx;

import com.ixvara.memento.client3.MementoUploadLibraryCommand3.UploadLibrary;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.stages.EditEntryStage;
import com.ixvara.resources.CommonStrings;
import com.ixvara.stubs.cloud.CloudServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program started from Main against the cloud stand-in: signing in through the sign-in window,
 * then opening a library of the account and a new entry's edit window. Both tests share the app.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartAndEditEntryTest {
    /**
     * Started in startApp and stopped in stopApp; the app reaches it through the config file
     * written in startApp.
     */
    private static CloudServer server;

    @BeforeAll
    static void startApp() throws Exception {
        server = new CloudServer(null);
        Properties config = new Properties();
        config.setProperty("private_server", "true");
        // start(0) returns the port the server bound, which becomes the private host in the
        // config.
        config.setProperty("private_server_host", "localhost:" + server.start(0));
        // a fresh app dir, so no earlier test's sign-in or libraries are found
        File home = new File(System.getProperty("user.home"), "start");
        FileUtils.deleteDirectory(home);
        // From here on, every read of user.home in this JVM, including the app's, gets the emptied
        // directory.
        System.setProperty("user.home", home.getPath());
        File appDir = new File(home, ".memento");
        FileUtils.forceMkdir(appDir);
        try (OutputStream out = new FileOutputStream(new File(appDir, "config.properties"))) {
            config.store(out, null);
        }

        // Running Main on a daemon thread lets this method go on while the app runs, and keeps
        // that thread from holding the JVM open once the tests end.
        Thread launcher = new Thread(() -> Main.main(new String[0]), "launcher");
        launcher.setDaemon(true);
        launcher.start();

        // the account and its library, made while the sign-in window waits (field templates need
        // the strings the app has loaded by then)
        await(() -> root("#userField"));
        MementoAPI.GET.register("dora", "secret", "dora@example.com", false, "Dora");
        MementoAPI.GET.auth("dora", "secret");
        FieldTemplate title = MementoTestSupport.template("lib-dora", "Title", "ft_string", 1);
        MementoAPI.GET.uploadLibrary(new UploadLibrary("lib-dora", "Books", "flat:folder_blue.png", 0, 26)
                .addField(title.getUuid(), title.toJson()));
        // The client is shared with the app in this JVM, so signing out leaves the test to sign in
        // through the window.
        MementoAPI.GET.logout();
    }

    @AfterAll
    static void stopApp() {
        Platform.exit();
        server.stop();
    }

    @Test
    @Order(1)
    void signInShowsTheAccountsLibraries() throws Throwable {
        Parent login = await(() -> root("#userField"));
        // The controls are filled and fired on the FX thread, where scene nodes must be changed.
        MementoTestSupport.onFx(() -> {
            ((TextField) login.lookup("#userField")).setText("dora");
            ((TextField) login.lookup("#passwordField")).setText("secret");
            ((Button) login.lookup("#login")).fire();
        });
        Parent main = await(() -> root("#librariesTree"));
        // The probe answers null rather than false until the cell appears, so a missing library
        // fails as an await timeout.
        assertTrue(await(() -> main.lookupAll(".tree-cell").stream()
                .anyMatch(cell -> "Books".equals(((TreeCell<?>) cell).getText())) ? true : null));
    }

    @Test
    @Order(2)
    void libraryOpensAndNewEntryShowsItsFieldEditors() throws Throwable {
        Parent main = await(() -> root("#librariesTree"));
        MementoTestSupport.onFx(() -> {
            TreeView<?> tree = (TreeView<?>) main.lookup("#librariesTree");
            // getTreeItem returns null past the last visible row, which ends the loop; if several
            // rows match, the last one stays selected.
            for (int row = 0; tree.getTreeItem(row) != null; row++) {
                TreeItem<?> item = tree.getTreeItem(row);
                if ("Books".equals(String.valueOf(item.getValue()))) tree.getSelectionModel().select(row);
            }
        });
        // not downloaded yet: the download view, whose button downloads and opens the library
        String download = CommonStrings.getString("library.download");
        // The button is matched by its localized text, so the lookup follows the loaded strings.
        Button downloadButton = await(() -> (Button) main.lookupAll(".button").stream()
                .filter(b -> b instanceof Button && download.equals(((Button) b).getText())).findFirst().orElse(null));
        MementoTestSupport.onFx(downloadButton::fire);
        // The create button is only accepted once it is visible, which means the downloaded
        // library is open.
        Button create = await(() -> {
            Node button = main.lookup("#createButton");
            return button != null && button.isVisible() ? (Button) button : null;
        });
        MementoTestSupport.onFx(create::fire);

        EditEntryStage edit = await(() -> (EditEntryStage) Window.getWindows().stream()
                .filter(w -> w instanceof EditEntryStage && w.isShowing()).findFirst().orElse(null));
        Parent form = edit.getScene().getRoot();
        assertTrue(await(() -> form.lookupAll(".label").stream()
                .anyMatch(l -> l instanceof Label && "Title".equals(((Label) l).getText())) ? true : null));
        // The form was already found on the FX thread; this check reads it from the test thread.
        assertFalse(form.lookupAll(".text-input").isEmpty()); // the Title field's editor
    }

    /**
     * The root of the showing window that holds the node, or null.
     */
    private static Parent root(String selector) {
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                .filter(r -> r.lookup(selector) != null).findFirst().orElse(null);
    }

    /**
     * Asks the probe on the FX thread until it answers non-null, for up to 30 seconds.
     */
    private static <T> T await(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            FutureTask<T> task = new FutureTask<>(probe);
            try {
                // runLater throws IllegalStateException while the toolkit is not started yet; the
                // loop then waits and tries again.
                Platform.runLater(task);
            } catch (IllegalStateException toolkitNotUpYet) {
                Thread.sleep(200);
                continue;
            }
            // A probe that throws comes back here as an ExecutionException, and an FX thread that
            // is busy for 10 seconds causes a TimeoutException.
            T value = task.get(10, TimeUnit.SECONDS);
            if (value != null) return value;
            Thread.sleep(200);
        }
        throw new AssertionError("not shown within 30 s");
    }
}
