/*
 * Runs MementoAPI.GET against the cloud server from MementoTestSupport.startCloud, which starts
 * once for the class and stops after all tests. One test registers, signs in by email, uploads a
 * library and reads the library list and the storage plan, then changes that plan on the server
 * side. The other test checks the codes and messages produced by a wrong password, a taken login
 * and a push that the model check rejects. Each test registers its own user, so the two tests
 * share the server but no account.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.MementoGetMyLibrariesCommand3;
import com.ixvara.memento.client3.MementoUploadLibraryCommand3.UploadLibrary;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.stubs.cloud.CloudServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Signing in, the library list and the errors callers branch on, against the cloud stand-in.
 */
class MementoAPITest {
    private static CloudServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = MementoTestSupport.startCloud();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void signInAndListMyLibraries() throws Exception {
        MementoAPI.GET.register("ann", "secret", "ann@example.com", false, "Ann");
        // Signing in with the email address still makes getUserName return the login name.
        MementoAPI.GET.auth("ann@example.com", "secret");
        assertEquals("ann", MementoAPI.GET.getUserName());
        MementoAPI.GET.uploadLibrary(new UploadLibrary("lib-ann", "Books", "book", 0, 26));

        MementoGetMyLibrariesCommand3.GetMyLibrariesResult libraries = MementoAPI.GET.getCloudLibraries();
        assertEquals("Books", libraries.getByUUID("lib-ann").mModel.mTitle);
        assertEquals("FREE", libraries.getUserStorage().getPlan());
        // A freshly registered user starts on the FREE plan with the lite desktop version.
        assertEquals("lite", libraries.getUserStorage().getDesktopVersion());

        // setPlan changes the plan on the server only, so getStorage, not the earlier libraries
        // result, is read to see the change.
        server.setPlan("ann", new JSONObject().put("plan", "PRO").put("desktop", "full"));
        assertEquals("full", MementoAPI.GET.getStorage().getUserStorage().getDesktopVersion());
    }

    @Test
    void errorsCallersBranchOn() throws Exception {
        MementoAPI.GET.register("carl", "secret", "carl@example.com", false, null);
        MementoAPI.MementoRequestException wrongPass = assertThrows(MementoAPI.MementoRequestException.class,
                () -> MementoAPI.GET.auth("carl", "wrong"));
        assertEquals(503, wrongPass.getResponseCode());

        MementoAPI.MementoRequestException taken = assertThrows(MementoAPI.MementoRequestException.class,
                () -> MementoAPI.GET.register("carl", "other", "other@example.com", false, null));
        assertEquals(406, taken.getResponseCode());
        assertEquals("login_exist", taken.getErrorMessage());

        MementoAPI.GET.auth("carl", "secret");
        MementoAPI.GET.uploadLibrary(new UploadLibrary("lib-carl", "Notes", "note", 0, 26));
        MementoAPI.MementoRequestException stale = assertThrows(MementoAPI.MementoRequestException.class,
                () -> MementoAPI.GET.pushEntries("lib-carl", 0, 0, List.of(new EntryModel3("e1", 1, 1))));
        assertTrue(stale.isModelNotEqual());
    }
}
