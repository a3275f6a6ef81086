/*
 * Welcome view variant that removes the new-library and help boxes and replaces the welcome text.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.WelcomeController;

public class ThinWelcomeController extends WelcomeController {
    @Override
    public void init(boolean haveLibraries) {
        super.init(haveLibraries);

        // Clearing managed as well as visible lets the layout close the gap each hidden box would
        // leave.
        newLibraryBox.setVisible(false);
        newLibraryBox.setManaged(false);
        helpBox.setVisible(false);
        helpBox.setManaged(false);

        welcomeTextLabel.setText("Welcome to FieldControl Desktop");
    }
}
