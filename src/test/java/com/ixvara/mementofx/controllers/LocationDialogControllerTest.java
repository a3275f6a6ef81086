/*
 * Opens the location dialog and closes it at once on the FX thread, before its map can finish
 * loading; the test passes as long as neither call throws.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.dialogs.LocationDialog;

import org.junit.jupiter.api.Test;

class LocationDialogControllerTest {

    /** The location dialog closes cleanly before its map has loaded. */
    @Test
    void dialogClosedBeforeTheMapIsReadyClosesCleanly() throws Throwable {
        MementoTestSupport.start(true);
        MementoTestSupport.onFx(() -> {
            LocationDialog dialog = new LocationDialog();
            dialog.show();
            dialog.close();
        });
    }
}
