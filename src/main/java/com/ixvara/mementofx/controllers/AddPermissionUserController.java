/*
 * Popover content for picking a user or group to receive a library right. The find button sends
 * the typed text to the callback supplied in init, and a double-click in the team tree sends a
 * login, or a group title prefixed with "@". init must run before any handler, because it stores
 * the callback and popover and binds the find button and spinner to the rights service's running
 * state. For corporate accounts init also starts a background load of team users and groups that
 * fills the tree. The tree stays hidden while its hidden root has no children, and closing the
 * user manager reloads the list.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.GetSlaveUsersService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetLibraryRightService;
import com.ixvara.mementofx.dialogs.UsersManagerDialog;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

public class AddPermissionUserController extends VBox implements Initializable {
    public TextField userName;
    public Button findButton;
    public ProgressIndicator progress;
    public Label errorMessageLabel;
    public TreeView teamTreeView;
    public Button openUserManagerButton;

    /**
     * Receives the text to look up; it is set only in init, so the find and double-click handlers
     * depend on init having run.
     */
    private Consumer<String> findCallback;
    private PopOver popOver;
    /**
     * Stays null for non-corporate accounts, which is why openUsersManager checks it before
     * restarting.
     */
    private GetSlaveUsersService getSlaveUsersService;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
    }

    /**
     * The label is visible only while its text is non-empty (bound in init), so passing an empty
     * string hides it and frees its space.
     */
    public void setError(String error){
        errorMessageLabel.setText(error);
    }

    public void init(Consumer<String> findCallback, SetLibraryRightService service, PopOver popOver) {
        this.findCallback  = findCallback;
        this.popOver = popOver;
        // The find button and spinner are bound to opposite values of the same property, so
        // exactly one of them shows at any moment.
        findButton.visibleProperty().bind(service.runningProperty().not());
        progress.visibleProperty().bind(service.runningProperty());

        if(MementoAPI.GET.isCorporate()) {
            getSlaveUsersService = new GetSlaveUsersService();
            // The JavaFX Service calls this success handler on the FX application thread, so the
            // tree can be rebuilt directly from the loaded result.
            getSlaveUsersService.setOnSucceeded(event -> onLoadSlaveUsers(getSlaveUsersService.getValue()));
            getSlaveUsersService.start();

            // Corporate members cannot open the user manager; setManaged(false) also removes the
            // hidden button's space from the layout.
            if(MementoAPI.GET.isCorporateMemember()){
                openUserManagerButton.setVisible(false);
                openUserManagerButton.setManaged(false);
            }
        }

        teamTreeView.setRoot(new TreeItem("root"));
        // Non-corporate accounts never load team data, so for them the root stays empty and the
        // tree stays hidden and unmanaged.
        teamTreeView.visibleProperty().bind(Bindings.isNotEmpty(teamTreeView.getRoot().getChildren()));
        teamTreeView.managedProperty().bind(teamTreeView.visibleProperty());
        // The cast and the raw TreeItem casts below are needed because teamTreeView is declared as
        // a raw TreeView.
        teamTreeView.setOnMouseClicked((EventHandler<MouseEvent>) event -> {
            // Only double-clicks choose an item; a click on a branch header reaches
            // onSelectTeamItem with a String value, which it ignores.
            if(event.getClickCount() == 2) {
                if(teamTreeView.getSelectionModel().getSelectedItem() != null) {
                    onSelectTeamItem(((TreeItem) teamTreeView.getSelectionModel().getSelectedItem()).getValue());
                }
            }
        });


        errorMessageLabel.visibleProperty().bind(errorMessageLabel.textProperty().isNotEmpty());
        errorMessageLabel.managedProperty().bind(errorMessageLabel.visibleProperty());
    }

    private void onSelectTeamItem(Object value){
        if(value instanceof TreeItemUserValue){
            findCallback.accept(((TreeItemUserValue) value).user.getLogin());
        }
        else
        if(value instanceof TreeItemGroupValue){
            findCallback.accept("@"+((TreeItemGroupValue) value).group.getTitle());
        }
    }

    private void onLoadSlaveUsers(MementoGetSlaveUsersCommand.SlaveUsersResult slaveUsersResult) {
        // The tree is rebuilt from scratch on each load, so a reload after the user manager
        // replaces the branches instead of adding duplicates.
        teamTreeView.getRoot().getChildren().clear();

        TreeItem teamUsersRoot = new TreeItem(CommonStrings.getString("team_users"));
        teamUsersRoot.setExpanded(true);
        // Users flagged as deleted are left out of the team branch.
        teamUsersRoot.getChildren().setAll(slaveUsersResult.getUsers().stream().filter(u -> !u.isDeleted()).map(u -> new TreeItem<>(new TreeItemUserValue(u))).collect(Collectors.toList()));
        teamTreeView.getRoot().getChildren().add(teamUsersRoot);

        // The groups branch is added only for corporate accounts that are not members, the same
        // accounts that can open the user manager.
        if(!MementoAPI.GET.isCorporateMemember()) {
            TreeItem teamGroupsRoot = new TreeItem(CommonStrings.getString("team_groups"));
            teamGroupsRoot.setExpanded(true);
            teamGroupsRoot.getChildren().setAll(slaveUsersResult.getGroups().stream().map(g -> new TreeItem<>(new TreeItemGroupValue(g))).collect(Collectors.toList()));
            teamTreeView.getRoot().getChildren().add(teamGroupsRoot);
        }
    }

    /**
     * Wraps a user so the tree shows the full display name while the double-click handler can
     * still reach the login.
     */
    private static class TreeItemUserValue {
        private MementoGetSlaveUsersCommand.SlaveUser user;
        public TreeItemUserValue(MementoGetSlaveUsersCommand.SlaveUser user) {
            this.user = user;
        }

        @Override
        public String toString() {
            return user.getProfile().getDisplayNameFull();
        }
    }

    private static class TreeItemGroupValue {
        private UserGroupModel3 group;
        public TreeItemGroupValue(UserGroupModel3 group) {
            this.group = group;
        }

        @Override
        public String toString() {
            return group.getTitle();
        }
    }

    public void onFind(ActionEvent actionEvent) {
        findCallback.accept(userName.getText());
    }

    /**
     * The dialog is modal, so the reload starts only after it closes and picks up any users or
     * groups changed there.
     */
    public void openUsersManager(ActionEvent actionEvent) {
        new UsersManagerDialog().showAndWait();
        if(getSlaveUsersService != null){
            getSlaveUsersService.restart();
        }
    }

    public void onCancel(ActionEvent actionEvent) {
        popOver.hide();
    }
}
