/*
 * Runs library triggers through TriggersManager as Rhino scripts and checks their effects. Helpers
 * build a trigger from an event, a moment and a script, persist a library whose options hold the
 * triggers as JSON, and make an empty entry with a single string field, Name. The tests cover a
 * field set by an OPEN_FORM trigger, the choice of triggers by event, moment and enabled flag,
 * cancel() vetoing a save, an action script over selected entries, and file and network access
 * that is refused until the library's saved permissions grant it.
 */
package com.ixvara.mementofx.triggers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.triggers.TriggersPermissions;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.RhinoException;

import static com.ixvara.droidbase.triggers.TriggerEvents.ACTION;
import static com.ixvara.droidbase.triggers.TriggerEvents.COMMON;
import static com.ixvara.droidbase.triggers.TriggerEvents.CREATE_ENTRY;
import static com.ixvara.droidbase.triggers.TriggerEvents.MODIFY_ENTRY;
import static com.ixvara.droidbase.triggers.TriggerMoments.BEFORE_SAVE;
import static com.ixvara.droidbase.triggers.TriggerMoments.BULK_ACTIONS_CONTEXT;
import static com.ixvara.droidbase.triggers.TriggerMoments.LIBRARY_CONTEXT;
import static com.ixvara.droidbase.triggers.TriggerMoments.OPEN_FORM;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TriggersManagerTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(false);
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
        if (triggers.length > 0) {
            // A library built without triggers keeps the trigger list it was created with, which
            // is the case the permission test relies on.
            library.getOptions().mTriggers = Trigger.toJson(Arrays.asList(triggers));
        }
        library.persist();
        return library;
    }

    static Entry entry(LocalLibrary library) {
        // A new Name template is made for each entry, so entries of one library do not share
        // template objects.
        return Entry.createEmpty(Collections.singletonList(
                MementoTestSupport.template(library.getUuid(), "Name", "ft_string", 0)), library.getUuid());
    }

    @Test
    void createEntryTriggerSetsField() {
        LocalLibrary library = library(trigger(CREATE_ENTRY, OPEN_FORM, "entry().set('Name', 'from trigger')"));
        Entry entry = entry(library);

        // event returns true when no trigger cancels; the script sets Name on the entry placed in
        // the scope.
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

        // Only the CREATE_ENTRY BEFORE_SAVE trigger runs here, and its cancel() makes event return
        // false; Name staying empty shows that the MODIFY_ENTRY triggers did not run.
        assertFalse(TriggersManager.INSTANCE.event(CREATE_ENTRY, BEFORE_SAVE, scope));
        assertTrue(entry.getFieldByName("Name").isEmptyValue());

        // For MODIFY_ENTRY the disabled trigger is skipped, and the enabled one calls shared(),
        // which the COMMON LIBRARY_CONTEXT trigger defines, so Name becomes shared rather than
        // disabled.
        assertTrue(TriggersManager.INSTANCE.event(MODIFY_ENTRY, BEFORE_SAVE, scope));
        assertEquals("shared", entry.getFieldByName("Name").getStringValue());
    }

    @Test
    void actionSeesSelectedEntriesAsScriptArray() {
        LocalLibrary library = library();
        Entry first = entry(library);
        first.getFieldByName("Name").getContent().setStringContent("a");
        Entry second = entry(library);
        second.getFieldByName("Name").getContent().setStringContent("b");
        ActionScriptScope scope = new ActionScriptScope(library).setSelectedEntries(Arrays.asList(first, second));

        // run returns the value of the script's last expression; selectedEntries() has to behave
        // as a script array with length and map, so two entries named a and b give 2 a,b.
        assertEquals("2 a,b", TriggersManager.INSTANCE.run(scope, trigger(ACTION, BULK_ACTIONS_CONTEXT,
                "var s = selectedEntries(); s.length + ' ' + s.map(function(e) { return e.field('Name'); }).join(',')")));
    }

    @Test
    void scriptLackingPermissionIsRefused() throws Exception {
        File file = new File(System.getProperty("user.home"), "script-read.txt");
        Files.write(file.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free loopback port; the handler sends back the X-Test
        // request header as the body and adds an X-Reply header of pong.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestHeaders().getFirst("X-Test").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "pong");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A library without any script: its stored trigger list is null.
        LocalLibrary library = library();
        // Backslashes are doubled so that a Windows path survives inside the script's string
        // literal.
        String read = "file('" + file.getAbsolutePath().replace("\\", "\\\\") + "').readAll()";
        String fetch = "var r = http().headers({'X-Test': 'ping'}).get('http://127.0.0.1:"
                + server.getAddress().getPort() + "/'); r.code + ' ' + r.body + ' ' + r.header('x-reply')";
        try {
            // With no saved permissions, reading, writing and the request all end in
            // PermissionError.
            assertRefused(run(library, read));
            assertRefused(run(library, "file('" + file.getName() + "').write('x')"));
            assertRefused(run(library, fetch));

            // Sending a file in a form reads it, so the network alone is not enough.
            TriggersManager.INSTANCE.savePermissions(library.getUuid(), TriggersPermissions.createDenyAll().setNetwork(true));
            // JsHttp.form checks the network first and then read access for each value starting
            // with file:, which toURI produces, so granting only the network still refuses the
            // upload.
            assertRefused(run(library, "http().form('http://127.0.0.1:" + server.getAddress().getPort()
                    + "/', {upload: '" + file.toURI() + "'})"));

            TriggersManager.INSTANCE.savePermissions(library.getUuid(),
                    TriggersPermissions.createDenyAll().setFileRead(true).setNetwork(true));
            // With file read and network both granted, the same read and request scripts now
            // succeed.
            assertEquals("secret", run(library, read));
            assertEquals("200 ping pong", run(library, fetch));
        } finally {
            server.stop(0);
        }
    }

    private static Object run(LocalLibrary library, String script) {
        // The result is either the script's value or, as assertRefused expects, the RhinoException
        // the script raised.
        return TriggersManager.INSTANCE.run(new TriggerScriptScope(library), trigger(ACTION, LIBRARY_CONTEXT, script));
    }

    private static void assertRefused(Object result) {
        assertInstanceOf(RhinoException.class, result);
        // PermissionError is the error name that JsHttp gives to ScriptRuntime.constructError, so
        // the message starts with it; the full message is passed in to show it on failure.
        assertTrue(((RhinoException) result).getMessage().startsWith("PermissionError"), ((RhinoException) result).getMessage());
    }
}
