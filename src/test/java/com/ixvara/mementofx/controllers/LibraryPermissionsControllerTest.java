/*
 * Checks that a field permission added through the permissions table's fields column is stored on
 * a library right whose field list is null, and that the edit reaches the cloud server started for
 * the test. A local cloud is started, a user is registered and signed in, and a library is
 * uploaded and persisted with the returned model version. The controller is then loaded and driven
 * on the FX thread, and the server's rights are polled until the edit shows up. The server is
 * stopped in finally, so a failing assertion does not leave it running.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.MementoUploadLibraryCommand3.UploadLibrary;
import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.stubs.cloud.CloudServer;

import java.util.List;

import javafx.scene.control.TableColumn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LibraryPermissionsControllerTest {

    /** A field permission set on a right that came without a field list is kept on that right. */
    @Test
    void fieldPermissionOfARightWithoutFieldsIsKept() throws Throwable {
        CloudServer server = MementoTestSupport.startCloud();
        try {
            MementoTestSupport.start(true);
            MementoAPI.GET.register("ann", "secret", "ann@example.com", false, null);
            MementoAPI.GET.auth("ann", "secret");
            LocalLibrary library = new LocalLibrary("lib-rights", "ann", "book");
            library.setTitle("Rights");
            library.setModelVersion(MementoAPI.GET.uploadLibrary(new UploadLibrary("lib-rights", "Rights", "book", 0, 26)).getModelVersion());
            library.persist();
            // as a right whose answer holds "fields": null is read
            LibraryRightModel3 right = new LibraryRightModel3();
            right.mUserLogin = LibraryRightModel3.ALL_REGISTER_USERS;
            right.mRead = 1;
            right.mFields = null;
            // The first argument is the number that the last assertion reads back as mNumber from
            // the server's answer.
            FieldRightModel3 fieldRight = new FieldRightModel3(1, 0);

            // A one-element array lets the lambda that runs on the FX thread hand the loaded
            // controller back to the test thread.
            LibraryPermissionsController[] controller = new LibraryPermissionsController[1];
            MementoTestSupport.onFx(() -> {
                controller[0] = new FXMLLoaderHelper<LibraryPermissionsController>("/views/permissions.fxml").getController();
                controller[0].init(library);
                // The column's cell value factory is called directly with cell data built for this
                // right, and fieldRight is added to the list it returns; the assertion that
                // follows shows that this list ends up as the right's own fields, even though they
                // started as null.
                controller[0].fieldsColumns.getCellValueFactory().call(new TableColumn.CellDataFeatures<>(
                        controller[0].permissionsTable, controller[0].fieldsColumns, right)).getValue().add(fieldRight);
            });

            assertEquals(List.of(fieldRight), right.getFields());
            // the edit is sent; the stand-in keeps it
            for (int i = 0; i < 100 && MementoAPI.GET.getRights("lib-rights").getUserRights().size() < 1; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, MementoAPI.GET.getRights("lib-rights").getUserRights().get(0).getFields().get(0).mNumber);
        } finally {
            server.stop();
        }
    }
}
