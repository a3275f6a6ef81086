/*
 * Runs the application's startup work as a JavaFX background service. Its task first registers the
 * bundled fonts and sets up the currency map with the current language's locale. It then installs
 * the Bouncy Castle security provider and initializes the database, the search indexes and the
 * comments and history caches, in that order. An exception from any step ends the task, and the
 * failed callback logs it.
 */
package com.ixvara.mementofx;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.cache.LibrariesHistoryCache;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.fields.MoneyFieldController;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.mementofx.search.Search;

import java.awt.FontFormatException;
import java.io.IOException;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.text.Font;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class InitAppService extends Service<Void> {
    private static final Logger log = Logger.getLogger(InitAppService.class.getName());

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                loadFonts();
                loadCurrency();
                // Security.addProvider adds the provider at the end of the list and makes no
                // change if one with the same name is already installed, so running the service
                // again does not add a duplicate.
                Security.addProvider(new BouncyCastleProvider());
                //DB init
                Database.DB.init();

                //load indexes
                Search.GET.init();

                //load comments cache
                LibrariesCommentsCache.GET.init();

                //load history cache
                LibrariesHistoryCache.GET.init();
                return null;
            }
        };
    }

    private static List<String> fonts = Arrays.asList(
            "/fonts/Roboto-Regular.ttf", "/fonts/Roboto-Bold.ttf", "/fonts/Roboto-Italic.ttf", "/fonts/Roboto-BoldItalic.ttf",
            "/fonts/RobotoMono-Regular.ttf", "/fonts/RobotoMono-Bold.ttf", "/fonts/RobotoMono-Italic.ttf", "/fonts/RobotoMono-BoldItalic.ttf",
            "/fonts/RobotoSlab-Regular.ttf", "/fonts/RobotoSlab-Bold.ttf", "/fonts/RobotoSlab-Light.ttf", "/fonts/RobotoSlab-Thin.ttf");

    private void loadFonts() throws IOException, FontFormatException {
        // Class.getResource returns null for a missing file, so a missing font makes
        // toExternalForm throw, and that fails the whole task.
        Font.loadFont(MementoApp.class.getResource("/fonts/Roboto-Light.ttf").toExternalForm(), 10.);
        for(String fontPath : fonts){
            Font.loadFont(MementoApp.class.getResource(fontPath).toExternalForm(), 10.);
        }
    }

    private void loadCurrency(){
        CurrencyMap.INSTANCE.init(MoneyFieldController.currencyFilesLoader);
        CurrencyMap.INSTANCE.setDefaultLocale(LanguageManager.GET.getLangLocale());
    }

    @Override
    protected void failed() {
        // getException returns whatever call threw, so the log names the step that failed.
        super.failed();
        log.log(Level.SEVERE, "Can't init app", getException());
    }
}
