/*
 * Runs the same upgrade flow as the plain controller, but with one pricing page and no team
 * toggle, and with a seat count added for some plans. init labels the plan, loads the page, then
 * attaches the load listener, the back-button binding and the browser's prompt and popup handlers.
 * mainController must be set before a checkout finishes, because the order-complete page schedules
 * its refresh. The static block runs once when the class is first initialised, before any instance
 * exists, and its changes apply to the whole JVM rather than just this screen.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Variant of the upgrade screen that also handles page prompts and popup windows, and, where the
 * runtime allows it, widens the HTTP methods HttpURLConnection accepts.
 */
public class UpgradeStorageXController extends StackPane
    implements MainController.IMainControllerChildren {
    public Label currentPlan;
    public Label curentLicense;
    public WebView webView;
    public StackPane webViewStackPane;
    public ProgressIndicator loadProgress;
    public Button goBackButton;

    private MainController mainController;

    private static final Logger log = Logger.getLogger(UpgradeStorageXController.class.getName());

    static {
        // A system property is global, so every later HTTP connection in the process sees this
        // setting, not only the pricing pages.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        patchURLConnection("PATCH");
    }

    public void init(UserStorageModel3 storage) {
        setCurrentPlan(storage);
        loadIndividualPricing();

        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                loadProgress.setVisible(false);
                // Only the order-complete page starts the refresh, 2000 ms after it loads; unlike
                // the plain controller, no feature event is reported here.
                if (webView.getEngine().getLocation().equals("https://sites.fastspring.com/example-store/order/complete")) {
                    Timeline timeline = new Timeline(new KeyFrame(Duration.millis(2000), ae ->
                            mainController.refresh(null)));
                    timeline.play();
                }
            }
        });
        goBackButton.disableProperty().bind(webView.getEngine().getHistory().currentIndexProperty().isEqualTo(0));

        // A page prompt() blocks in showAndWait until the dialog closes; cancelling returns null
        // to the page, as a browser prompt would.
        webView.getEngine().setPromptHandler(param -> {
            TextInputDialog dialog = new TextInputDialog(param.getDefaultValue());
            MementoApp.app.initTheme(dialog);
            dialog.setHeaderText(param.getMessage());
            return dialog.showAndWait().orElse(null);
        });

        // Each popup request opens a new window with its own WebView; returning that engine makes
        // the page load the popup there, and the window is neither tracked nor closed by this
        // class.
        webView.getEngine().setCreatePopupHandler(p -> {
            Stage stage = new Stage();
            WebView wv2 = new WebView();
            stage.setScene(new Scene(wv2));
            stage.show();
            return wv2.getEngine();
        });
    }


    public void loadIndividualPricing() {
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing2.jsp?user=" + MementoAPI.GET.getUserName());
    }

    public void setCurrentPlan(UserStorageModel3 storage) {
        currentPlan.setText(String.format(CommonStrings.getString("upgrade.current_plan"),
                CommonStrings.getString("cloud.plan." + storage.getPlan())));

        // Plans whose code starts with TEAMX also get the user count after a " | " separator, e.g.
        // "<plan label> | <count> users" when the users.count plural text reads that way.
        if (storage.getPlan().startsWith("TEAMX")) {
            currentPlan.setText(currentPlan.getText() + " | " + TextUtils.plural("users.count", storage.getSlaveUsers()));
        }
    }

    @Override
    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }


    public void onRefresh(ActionEvent actionEvent) {
        webView.getEngine().reload();
    }

    public void onGoBack(ActionEvent actionEvent) {
        webView.getEngine().getHistory().go(-1);
    }


    // Adds the given HTTP methods to HttpURLConnection's list of allowed methods via reflection;
    // from Java 12 the modifiers field is hidden, so the list stays as it is and a warning is logged
    public static void patchURLConnection(String... methods) {
        try {
            // Looks up the static array of method names that HttpURLConnection checks in
            // setRequestMethod.
            Field methodsField = HttpURLConnection.class.getDeclaredField("methods");

            // Clearing FINAL on the Field object is what lets set() replace a static final field;
            // the lookup throws NoSuchFieldException where modifiers is filtered, which ends in
            // the warning below.
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(methodsField, methodsField.getModifiers() & ~Modifier.FINAL);

            methodsField.setAccessible(true);

            String[] oldMethods = (String[]) methodsField.get(null);
            // A LinkedHashSet keeps the original order and drops duplicates, so {GET, POST} plus
            // PATCH becomes {GET, POST, PATCH}, and a second call with PATCH leaves it unchanged.
            Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
            methodsSet.addAll(Arrays.asList(methods));
            String[] newMethods = methodsSet.toArray(new String[0]);

            // The field is static, so the new array replaces the list for every HttpURLConnection
            // in the JVM.
            methodsField.set(null, newMethods);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            log.log(Level.WARNING, "Can't allow HTTP methods " + Arrays.toString(methods), e);
        }
    }
}
