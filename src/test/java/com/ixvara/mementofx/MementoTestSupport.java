package com.ixvara.mementofx;

import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.MementoClientSettings;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelCache;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.mementofx.search.Search;
import com.ixvara.resources.CommonStrings;
import com.ixvara.stubs.cloud.CloudServer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Worker;

/**
 * What MementoApp and InitAppService set up before the program's models work, done once per test
 * JVM: the app, the strings, the fonts, the database, the search index and, on request, the FX
 * toolkit.
 */
public final class MementoTestSupport {
    private static boolean started;

    public static synchronized void start(boolean toolkit) throws Exception {
        // The flag is set before any step runs, so a start that throws is not retried by later
        // calls; synchronized covers test classes run in parallel.
        if (started) return;
        started = true;
        // Fixed before the strings provider is made, so results do not depend on the machine's
        // locale.
        Locale.setDefault(Locale.US);
        // Only the instance is made; the app is not launched. Code such as URIUtils.openURI reads
        // it.
        MementoApp.app = new MementoApp();
        // Strings before the database, as field templates and TextUtils.plural read them.
        CommonStrings.GET.init(new CommonStringResourcesProvider());
        // The bundled fonts, loaded as InitAppService loads them; reports ask for their family.
        Method loadFonts = InitAppService.class.getDeclaredMethod("loadFonts");
        loadFonts.setAccessible(true);
        loadFonts.invoke(new InitAppService());
        Database.DB.init();
        Search.GET.init();
        if (toolkit) {
            CountDownLatch latch = new CountDownLatch(1);
            // Platform.startup throws if called twice in one JVM; the started flag keeps it to one
            // call.
            Platform.startup(latch::countDown);
            // The await result is not checked: after 10 s the start goes on even if the toolkit is
            // not up.
            latch.await(10, TimeUnit.SECONDS);
            // Tests close their dialogs; the toolkit must outlive its last window.
            Platform.setImplicitExit(false);
        }
    }

    /**
     * A stored library owned by someone else than the (signed-out) current user.
     */
    public static LocalLibrary library() {
        // "owner" is not the current user, as tests run signed out.
        LocalLibrary library = new LocalLibrary(UUID.randomUUID().toString(), "owner", "flat:folder_blue.png");
        library.setTitle("Library");
        library.persist();
        return library;
    }

    /**
     * number and order get the same value, so fields sort in number order.
     */
    public static FieldTemplate template(String libUUID, String title, String type, int number) {
        FieldTemplate template = new FieldTemplate(UUID.randomUUID().toString(), title,
                FieldControllerBase.getController(type), libUUID);
        template.setNumber(number);
        template.setOrder(number);
        return template;
    }

    /**
     * Runs the action on the FX thread and waits for it, passing on what it throws.
     */
    public static void onFx(Runnable action) throws Throwable {
        // An array is a holder the lambda can write to.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                action.run();
            } catch (Throwable e) {
                thrown[0] = e;
            } finally {
                latch.countDown();
            }
        });
        // Call from a test thread only: on the FX thread the action could not run while this
        // waits, and the wait would end in this error.
        if (!latch.await(10, TimeUnit.SECONDS)) throw new AssertionError("FX thread did not run the action");
        // The action's own Throwable is rethrown, so assertion failures stay failures.
        if (thrown[0] != null) throw thrown[0];
    }

    /**
     * Stores the templates as the library's fields, as a pulled or edited library model does.
     */
    public static void storeFields(FieldTemplate... templates) {
        for (FieldTemplate template : templates) {
            // Each template is stored under its own library, but only the first one's cache is
            // cleared. Pass at least one template, all of the same library.
            Database.DB.fields(template.getLibUUID()).put(template.getUuid(), template.createModel());
        }
        Database.DB.commit();
        // Without clearing the cache, reads would keep returning the field list from before the
        // store.
        ModelCache.INSTANCE.getFieldTemplatesCache().invalidate(templates[0].getLibUUID());
    }

    /**
     * Starts the service on the FX thread and waits until it has finished, passing on what it failed with.
     */
    public static void runService(Service<?> service) throws Throwable {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        onFx(() -> {
            // Listener and start run in one FX task, so the service cannot finish before the
            // listener is attached. A cancelled service never counts down and ends in the timeout.
            service.stateProperty().addListener((o, old, state) -> {
                if (state == Worker.State.FAILED) failure[0] = service.getException();
                if (state == Worker.State.SUCCEEDED || state == Worker.State.FAILED) done.countDown();
            });
            service.start();
        });
        // Like onFx, must be called off the FX thread.
        if (!done.await(30, TimeUnit.SECONDS)) throw new AssertionError("service still running");
        if (failure[0] != null) throw failure[0];
    }

    /**
     * Starts the cloud stand-in on a free port and points the client at it, as the private-server
     * setting does.
     */
    public static CloudServer startCloud() throws Exception {
        CloudServer server = new CloudServer(null);
        Properties config = new Properties();
        config.setProperty("private_server", "true");
        // Port 0 lets the system pick a free port; start returns the port it bound.
        config.setProperty("private_server_host", "localhost:" + server.start(0));
        MementoAPI.GET.init(new MementoClientSettings(config).getMementoServerHost("unused.example"));
        return server;
    }
}
