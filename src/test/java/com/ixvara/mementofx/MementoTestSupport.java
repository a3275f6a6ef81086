package com.ixvara.mementofx;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.resources.CommonStrings;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * What MementoApp and InitAppService set up before the program's models work, done once per test
 * JVM: the app, the strings, the database and, on request, the FX toolkit.
 */
public final class MementoTestSupport {
    private static boolean started;

    public static synchronized void start(boolean toolkit) throws InterruptedException {
        if (started) return;
        started = true;
        Locale.setDefault(Locale.US);
        MementoApp.app = new MementoApp();
        CommonStrings.GET.init(new CommonStringResourcesProvider());
        Database.DB.init();
        if (toolkit) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.startup(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
        }
    }

    /**
     * A stored library owned by someone else than the (signed-out) current user.
     */
    public static LocalLibrary library() {
        LocalLibrary library = new LocalLibrary(UUID.randomUUID().toString(), "owner", "flat:folder_blue.png");
        library.setTitle("Library");
        library.persist();
        return library;
    }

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
        latch.await(10, TimeUnit.SECONDS);
        if (thrown[0] != null) throw thrown[0];
    }
}
