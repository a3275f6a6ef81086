/*
 * Shows the storage upgrade screen, labelling the user's current plan and loading the server's
 * pricing pages into an embedded browser. Toggles switch between individual and team pricing, and
 * buttons reload the page or step back in its history. init labels the plan, starts the individual
 * page and then attaches the listeners. mainController must be set before a checkout can finish,
 * since the order-complete page schedules mainController.refresh and reports a feature event.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserStorageModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.resources.CommonStrings;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.util.Duration;

public class UpgradeStorageController extends StackPane
    implements MainController.IMainControllerChildren {
    public Label currentPlan;
    public Label curentLicense;
    public WebView webView;
    public StackPane webViewStackPane;
    public ProgressIndicator loadProgress;
    public Button goBackButton;

    private MainController mainController;

    public ToggleButton individualButton;
    public ToggleButton teamButton;

    public void init(UserStorageModel3 storage) {
        setCurrentPlan(storage);
        loadIndividualPricing();

        // Any successful load hides the spinner; only the order-complete page starts the refresh,
        // which runs once, 2000 ms after that page loads.
        webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                loadProgress.setVisible(false);
                if (webView.getEngine().getLocation().equals("https://sites.fastspring.com/example-store/order/complete")) {
                    Timeline timeline = new Timeline(new KeyFrame(Duration.millis(2000), ae ->
                            mainController.refresh(null)));
                    timeline.play();
                    MementoApp.app.gaEventHit("feature", "subs_completed", null);
                }
            }
        });
        // Back stays disabled while the history is at its first entry, so go(-1) is only reachable
        // when a previous page exists.
        goBackButton.disableProperty().bind(webView.getEngine().getHistory().currentIndexProperty().isEqualTo(0));

        individualButton.setOnAction(event -> loadIndividualPricing());
        teamButton.setOnAction(event -> loadTeamPricing());
    }

    public void loadIndividualPricing() {
        // Both pricing pages come from the Memento server URL and get the current user name as the
        // user parameter.
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing.jsp?user=" + MementoAPI.GET.getUserName());
    }

    public void loadTeamPricing() {
        webView.getEngine().load(MementoAPI.GET.getMementoServerUrl() + "/pricing/pricing_teams.jsp?user=" + MementoAPI.GET.getUserName());
    }

    public void setCurrentPlan(UserStorageModel3 storage) {
        // The plan code picks the label key, e.g. plan X looks up cloud.plan.X, whose text is then
        // put into the upgrade.current_plan template.
        currentPlan.setText(String.format(CommonStrings.getString("upgrade.current_plan"),
                CommonStrings.getString("cloud.plan." + storage.getPlan())));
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
}
