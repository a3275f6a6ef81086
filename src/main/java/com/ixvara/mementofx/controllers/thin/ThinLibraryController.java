/*
 * Library controller variant that always reports the library structure as not editable.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.LibraryController;

public class ThinLibraryController extends LibraryController {
    @Override
    protected boolean isCanEditLibraryStructure() {
        return false;
    }
}
