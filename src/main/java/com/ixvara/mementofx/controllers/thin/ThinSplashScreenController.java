/*
 * Splash screen variant that replaces the application name label after the base init has set up
 * the screen.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.SplashScreenController;

public class ThinSplashScreenController extends SplashScreenController {
    @Override
    public void init(Runnable onLoadFinished) {
        super.init(onLoadFinished);
        appNameLabel.setText("FieldControl");
    }
}
