package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.RhinoException;

import static com.ixvara.droidbase.triggers.TriggerEvents.ACTION;
import static com.ixvara.droidbase.triggers.TriggerEvents.COMMON;
import static com.ixvara.droidbase.triggers.TriggerEvents.CREATE_ENTRY;
import static com.ixvara.droidbase.triggers.TriggerEvents.MODIFY_ENTRY;
import static com.ixvara.droidbase.triggers.TriggerMoments.BEFORE_SAVE;
import static com.ixvara.droidbase.triggers.TriggerMoments.LIBRARY_CONTEXT;
import static com.ixvara.droidbase.triggers.TriggerMoments.OPEN_FORM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TriggersManagerTest {

    @BeforeAll
    static void setUp() {
        MementoApp.app = new MementoApp();
        CommonStrings.GET.init(new CommonStringResourcesProvider());
        Database.DB.init();
    }

    static Trigger trigger(TriggerEvents event, TriggerMoments moment, String script) {
        Trigger trigger = new Trigger();
        trigger.setName(event + "_" + moment);
        trigger.setEvent(event.name());
        trigger.setMoment(moment.name());
        trigger.setScript(script);
        return trigger;
    }

    static LocalLibrary library(Trigger... triggers) {
        LocalLibrary library = LocalLibrary.create();
        library.setTitle("Library " + library.getUuid());
        library.getOptions().mTriggers = Trigger.toJson(Arrays.asList(triggers));
        library.persist();
        return library;
    }

    static Entry entry(LocalLibrary library) {
        FieldTemplate name = new FieldTemplate(UUID.randomUUID().toString(), "Name",
                FieldControllerBase.getController("ft_string"), library.getUuid());
        name.setNumber(0);
        return Entry.createEmpty(Collections.singletonList(name), library.getUuid());
    }

    @Test
    void createEntryTriggerSetsField() {
        LocalLibrary library = library(trigger(CREATE_ENTRY, OPEN_FORM, "entry().set('Name', 'from trigger')"));
        Entry entry = entry(library);

        assertTrue(TriggersManager.INSTANCE.event(CREATE_ENTRY, OPEN_FORM, new TriggerScriptScope(library).setEntry(entry, false)));

        assertEquals("from trigger", entry.getFieldByName("Name").getStringValue());
    }

    @Test
    void onlyEnabledTriggersOfTheEventAndMomentRunAndCancelVetoesTheSave() {
        Trigger disabled = trigger(MODIFY_ENTRY, BEFORE_SAVE, "entry().set('Name', 'disabled')");
        disabled.setEnabled(false);
        LocalLibrary library = library(
                trigger(COMMON, LIBRARY_CONTEXT, "function shared() { return 'shared'; }"),
                trigger(CREATE_ENTRY, BEFORE_SAVE, "cancel()"),
                disabled,
                trigger(MODIFY_ENTRY, BEFORE_SAVE, "entry().set('Name', shared())"));
        Entry entry = entry(library);
        TriggerScriptScope scope = new TriggerScriptScope(library).setEntry(entry, false);

        assertFalse(TriggersManager.INSTANCE.event(CREATE_ENTRY, BEFORE_SAVE, scope));
        assertTrue(entry.getFieldByName("Name").isEmptyValue());

        assertTrue(TriggersManager.INSTANCE.event(MODIFY_ENTRY, BEFORE_SAVE, scope));
        assertEquals("shared", entry.getFieldByName("Name").getStringValue());
    }

    @Test
    void scriptLackingPermissionIsRefused() throws Exception {
        File file = new File(System.getProperty("user.home"), "script-read.txt");
        Files.write(file.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        LocalLibrary other = library();
        LocalLibrary library = library();
        String read = "file('" + file.getAbsolutePath().replace("\\", "\\\\") + "').readAll()";

        assertRefused(run(library, read));
        assertRefused(run(library, "file('" + file.getName() + "').write('x')"));
        assertRefused(run(library, "http().get('http://localhost:1/')"));
        assertRefused(run(library, "libByName('" + other.getTitle() + "')"));

        TriggersManager.INSTANCE.savePermissions(library.getUuid(),
                TriggersPermissions.createDenyAll().setFileRead(true));
        assertEquals("secret", run(library, read));
    }

    private static Object run(LocalLibrary library, String script) {
        return TriggersManager.INSTANCE.run(new TriggerScriptScope(library), trigger(ACTION, LIBRARY_CONTEXT, script));
    }

    private static void assertRefused(Object result) {
        assertInstanceOf(RhinoException.class, result);
        assertTrue(((RhinoException) result).getMessage().startsWith("PermissionError"), ((RhinoException) result).getMessage());
    }
}
