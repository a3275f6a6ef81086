/*
 * Lets the user pick members of a library team in a window. init fills the list from the database.
 * Either a double-click on one row or onSelect stores the choice in selectedUsers and closes the
 * window, and the caller then reads getSelectedUsers. onCancel closes without touching
 * selectedUsers, so it keeps its earlier value, which is null if nothing was ever chosen.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.ui.UserProfileCellView;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.jetbrains.annotations.NotNull;

public class SelectUserController extends BorderPane implements Initializable {

    @FXML
    Label emptyListLabel;

    @FXML
    ListView<UserProfileModel3> usersList;

    private List<UserProfileModel3> selectedUsers;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The empty-list label is visible exactly while the item list has no elements, and the
        // binding tracks this live.
        emptyListLabel.visibleProperty().bind(Bindings.isEmpty(usersList.getItems()));
        usersList.setCellFactory(l -> new UserListCell());
        usersList.setOnMouseClicked(event -> {
            // A double-click with nothing selected is ignored; otherwise only the selected row
            // becomes the result, even when several rows are selected.
            if (event.getClickCount() == 2 && usersList.getSelectionModel().getSelectedItem() != null) {
                selectedUsers = Collections.singletonList(usersList.getSelectionModel().getSelectedItem());
                close();
            }
        } );
    }

    public void init(String libUUID, Set<String> excludeUsers) {
        usersList.getItems().setAll(getLibraryTeamUsers(libUUID, excludeUsers));
    }

    @NotNull
    public static List<UserProfileModel3> getLibraryTeamUsers(String libUUID, Set<String> excludeUsers) {
        LibraryTeam users = Database.DB.librariesUsers().get(libUUID);
        Map<String, UserProfileModel3> profiles = Database.DB.userProfiles();
        // Excluded usernames are dropped first. A username with no stored profile gets a fresh
        // profile holding only that username, so every remaining team member still appears. The
        // result is ordered by display name.
        return users.getUsers().stream()
                .filter(u -> !excludeUsers.contains(u))
                .map(u -> profiles.getOrDefault(u, new UserProfileModel3().setUsername(u)))
                .sorted(Comparator.comparing(UserProfileModel3::getDisplayName))
                .collect(Collectors.toList());
    }

    public void onSelect(ActionEvent actionEvent) {
        selectedUsers = usersList.getSelectionModel().getSelectedItems();
        close();
    }

    public void onCancel(ActionEvent actionEvent) {
        close();
    }

    private static class UserListCell extends ListCell<UserProfileModel3> {
        @Override
        protected void updateItem(UserProfileModel3 item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells clear their graphic so that a recycled cell does not keep showing a
            // previous user.
            setGraphic(empty ? null : new UserProfileCellView(item, false, false).getListCell());
        }
    }

    public List<UserProfileModel3> getSelectedUsers() {
        return selectedUsers;
    }

    /**
     * Assumes the list sits in a scene whose window is a Stage.
     */
    private void close() {
        ((Stage) usersList.getScene().getWindow()).close();
    }
}
