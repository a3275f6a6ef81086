/*
 * Makes an FXMLLoader build the thin controller subclasses. The views keep naming the base
 * controllers, and the factory installed here swaps each mapped class for its subclass before
 * creating it through a no-argument constructor. It has to be applied before the loader loads,
 * because the factory is consulted when the view's controller is created.
 */
package com.ixvara.mementofx.controllers.thin;

import com.ixvara.mementofx.controllers.AboutDialogController;
import com.ixvara.mementofx.controllers.LibraryController;
import com.ixvara.mementofx.controllers.LoginController;
import com.ixvara.mementofx.controllers.MainController;
import com.ixvara.mementofx.controllers.SplashScreenController;
import com.ixvara.mementofx.controllers.WelcomeController;

import java.util.Map;

import javafx.fxml.FXMLLoader;

public class ThinFXMLLoaderCustomizer {
    /**
     * The views name the base controllers; the THIN build creates its own subclass in their place.
     */
    private static final Map<Class<?>, Class<?>> thinControllers = Map.of(
            AboutDialogController.class, ThinAboutDialogController.class,
            LibraryController.class, ThinLibraryController.class,
            LoginController.class, ThinLoginController.class,
            MainController.class, ThinMainController.class,
            SplashScreenController.class, ThinSplashScreenController.class,
            WelcomeController.class, ThinWelcomeController.class);

    public void customize(FXMLLoader fxmlLoader) {
        fxmlLoader.setControllerFactory(type -> {
            try {
                // Classes not in the map fall back to themselves and are created as they are. Each
                // class needs a no-argument constructor.
                return thinControllers.getOrDefault(type, type).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown unchecked because the factory callback cannot
                // throw checked exceptions.
                throw new RuntimeException(e);
            }
        });
    }
}
