/*
 * Runs a dialog that manages sub-user accounts and user groups in two tabs. On initialize it wires
 * the table columns and starts a background load of users, groups and the license count, hiding
 * the tabs and toolbar while that load runs. Status and group edits are applied to the row objects
 * at once and then sent to the server through restartable services. Each of those services shows a
 * notification when it succeeds. The groups lookup map, the users table and the groups table are
 * kept in step by hand, so a change to one refreshes the others. The license total from the load
 * gates reactivating users, adding users and adding groups.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand.SlaveUser;
import com.ixvara.memento.client.commands.MementoGetSlaveUsersCommand.SlaveUsersResult;
import com.ixvara.memento.client3.model.UserGroupModel3;
import com.ixvara.mementofx.client.AddUserGroupService;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.GetSlaveUsersService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetSlaveUserStatusService;
import com.ixvara.mementofx.client.SetUserGroupsService;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.dialogs.CreateAccountDialog;
import com.ixvara.mementofx.ui.ActionButtonTableCell;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.apache.commons.collections.CollectionUtils;
import org.controlsfx.control.NotificationPane;

public class UsersManagerDialogController extends BorderPane implements Initializable {
    public ProgressIndicator                                        progress;
    public TableView<SlaveUser>                                     usersTable;
    public TableColumn<SlaveUser,String>                            userNameColumn;
    public TableColumn<SlaveUser,String>                            userFullNameColumn;
    public TableColumn<SlaveUser,String>                            userEmailColumn;
    public TableColumn<SlaveUser,UserStatus>                        userStatusColumn;
    public TableColumn<SlaveUser,ObservableList<Long>>              userGroupColumn;
    public NotificationPane                                         notificationPane;
    public Label                                                    licensesUsed;
    public TabPane                                                  tabPane;
    public TableView<UserGroupModel3>                               groupsTable;
    public TableColumn<UserGroupModel3,String>                      groupNameColumn;
    public TableColumn<UserGroupModel3,String>                      groupMembersColumn;
    public Tab                                                      usersTab;
    public Tab                                                      groupsTab;
    public HBox                                                     bottomToolbar;
    public TableColumn<UserGroupModel3,Button>                      deleteGroupColumn;

    private SetSlaveUserStatusService setSlaveUserStatusService = new SetSlaveUserStatusService();
    /**
     * Sub-user licenses from the last load. It stays 0 until the first load succeeds, so
     * createNewUser and createNewGroup both show their limit dialogs before then.
     */
    private int                   totalLicenses;
    private GetSlaveUsersService  getSlaveUsersService;
    private SetUserGroupsService setSlaveUserGroupsService = new SetUserGroupsService();
    /**
     * Group id to title lookup used by the group cells and the notification text. Each load
     * replaces it, and it is edited in place when a group is added or deleted.
     */
    private Map<Long,String>      groups                   = new LinkedHashMap<>();
    private AddUserGroupService   addUserGroupService      = new AddUserGroupService();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        userNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getProfile().getUsername()));
        userFullNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getProfile().getName()));
        userEmailColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getEmail()));

        // A new UserStatus is built for each cell, but equals compares only the deleted flag, so
        // it still matches the DELETED or ACTIVE entry in the choice box.
        userStatusColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new UserStatus(param.getValue().isDeleted())));
        userStatusColumn.setCellFactory(param -> new UserStatusChoiceBoxTableCell<>());
        userStatusColumn.setOnEditCommit(event -> {
            // The row is updated before the server call, so the active-user count used by the
            // label and the status cell reflects the edit right away.
            event.getRowValue().setDeleted(event.getNewValue().deleted);
            setSlaveUserStatusService.restart(event.getRowValue(), event.getNewValue().deleted );
        });

        // The cell holds a copy of the user's group ids, so editing it leaves the row untouched
        // until the commit handler below runs.
        userGroupColumn.setCellValueFactory(param -> new SimpleListProperty<>(FXCollections.observableArrayList(param.getValue().getGroups())));
        userGroupColumn.setCellFactory(param -> new GroupTableCell<>(groups));
        userGroupColumn.setOnEditCommit(event -> {
            // isEqualCollection ignores order, so picking the same groups in another order sends
            // no request.
            if(!CollectionUtils.isEqualCollection(event.getNewValue(), event.getRowValue().getGroups())){
                event.getRowValue().setGroups(new ArrayList<>(event.getNewValue()));
                // The members column is computed from users' groups when its cells are built, so
                // it needs a refresh to show the new membership.
                groupsTable.refresh();

                setSlaveUserGroupsService.restart(event.getRowValue(), event.getNewValue());
            }
        });

        deleteGroupColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null, CommonStrings.getString("delete"),
                "/images/toolbar/bootstrap/trash_can_outline_grey_18dp.png", this::onDeleteGroup));

        getSlaveUsersService = new GetSlaveUsersService();
        // The same bindings hide the tabs again whenever the load is restarted after an account is
        // created.
        progress.visibleProperty().bind(getSlaveUsersService.runningProperty());
        tabPane.visibleProperty().bind(progress.visibleProperty().not());
        bottomToolbar.visibleProperty().bind(tabPane.visibleProperty());
        getSlaveUsersService.setOnSucceeded(event -> onLoadSlaveUsers(getSlaveUsersService.getValue()));
        getSlaveUsersService.start();

        setSlaveUserStatusService.setOnSucceeded(event -> {
            UIUtils.showAutoHideNotifiction(notificationPane, String.format(
                    CommonStrings.getString(setSlaveUserStatusService.getValue().isDeleted() ? "user.status.deleted.message" : "user.status.active.message"),
                    setSlaveUserStatusService.getValue().getLogin()));
            // Recomputed because the edited row changed the active count.
            updateTotalLicenses();
        });

        setSlaveUserGroupsService.setOnSucceeded(event -> {
            // An empty group list means the user was taken out of every group; otherwise the
            // titles come from getGroupsText.
            UIUtils.showAutoHideNotifiction(notificationPane, setSlaveUserGroupsService.getValue().getGroups().isEmpty() ?
                    String.format(CommonStrings.getString("user.groups.excluded"), setSlaveUserGroupsService.getValue().getLogin()) :
                    String.format(CommonStrings.getString("user.groups.included"), setSlaveUserGroupsService.getValue().getLogin(),
                            getGroupsText(setSlaveUserGroupsService.getValue().getGroups())));
        });

        groupNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getTitle()));
        // Derived from the users table each time the value is requested, which is why user and
        // group changes call refresh.
        groupMembersColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(getUsersByGroup(param.getValue())));

        addUserGroupService.setOnSucceeded(event -> {
            UserGroupModel3 group = addUserGroupService.getValue();
            groupsTable.getItems().add(group);
            groups.put(group.getId(), group.getTitle());
            UIUtils.showAutoHideNotifiction(notificationPane,
                    String.format(CommonStrings.getString("user_manager.group.create.success"), group.getTitle()));
            // Refreshing recreates the group cells, and each new cell takes its options from the
            // updated map, so the new group becomes selectable.
            usersTable.refresh();
        });
    }

    /**
     * After confirmation, the group is removed locally from the groups table, the lookup map and
     * every user's group list. The delete is then sent to the server in the background.
     */
    private void onDeleteGroup(UserGroupModel3 group) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("users_manager.groups.delete.confirmation"), group.getTitle()));
        if(alert.showAndWait().get() == ButtonType.OK){
            groupsTable.getItems().remove(group);
            groups.remove(group.getId());
            usersTable.getItems().forEach(su -> su.getGroups().remove(group.getId()));
            usersTable.refresh();

            new CloudCommandService<>(() -> MementoAPI.GET.deleteUserGroup(group.getId())).start();
        }
    }

    public ProgressIndicator getProgress() {
        return progress;
    }

    /**
     * Joins the logins of users holding the group's id; for example, users a with groups [1,2] and
     * b with [2] give "a, b" for group 2.
     */
    private String getUsersByGroup(UserGroupModel3 group) {
        return usersTable.getItems().stream().filter(u->u.getGroups().contains(group.getId()))
                .map(SlaveUser::getLogin).collect(Collectors.joining(", "));
    }

    private String getGroupsText(Collection<Long> group) {
        // Ids missing from the lookup map are dropped. For example, ids [1, 9] with only 1 known
        // give just group 1's title, and an empty collection gives an empty string.
        return group.stream().map(i->groups.get(i)).filter(Objects::nonNull).collect(Collectors.joining(", "));
    }

    /**
     * Value type for the status column that wraps only the deleted flag. The constructor is
     * private, so instances come from the two constants and the column's cell value factory.
     */
    public static class UserStatus {
        static UserStatus DELETED = new UserStatus(true); static UserStatus ACTIVE = new UserStatus(false);

        private boolean deleted;

        private UserStatus(boolean deleted) {
            this.deleted = deleted;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UserStatus that = (UserStatus) o;
            return deleted == that.deleted;
        }

        @Override
        public int hashCode() { return deleted ? 1 : 0; }

        @Override
        public String toString() { return CommonStrings.getString("user.status." + (deleted ? "deleted" : "active")); }
    }

    /**
     * Not static, so startEdit can read the current license total and active-user count each time
     * editing begins.
     */
    public class UserStatusChoiceBoxTableCell<S> extends ChoiceBoxTableCell<S,UserStatus>{
        public UserStatusChoiceBoxTableCell() {
                    super(FXCollections.observableArrayList(UserStatus.DELETED, UserStatus.ACTIVE));
        }

        @Override
        public void startEdit() {
            super.startEdit();

            // The cast relies on super.startEdit having installed a ChoiceBox as the graphic.
            ChoiceBox<UserStatus> choiceBox = (ChoiceBox<UserStatus>) getGraphic();
            // With every license in use, a deleted user is offered only DELETED (e.g. 5 licenses,
            // 5 active), while an active user keeps ACTIVE. When a license is free, ACTIVE is put
            // back, because each cell owns its item list and cells are reused across rows.
            if (totalLicenses <= getActiveUsers()) {
                if(getItem().deleted) {
                    choiceBox.getItems().remove(UserStatus.ACTIVE);
                }
            }
            else if (!choiceBox.getItems().contains(UserStatus.ACTIVE)) {
                choiceBox.getItems().add(UserStatus.ACTIVE);
            }
        }
    }

    /**
     * Multi-select cell whose options are the map's keys when the cell is created; ids missing
     * from the map display as Unknown.
     */
    private static class GroupTableCell<S> extends CheckComboBoxTableCell<S,Long> {
        public GroupTableCell(Map<Long,String> groups) {
            super(TextUtils.creteStringConverter(i -> groups.containsKey(i) ? groups.get(i) : "Unknown"),
                                                 FXCollections.observableArrayList(groups.keySet()));
        }

        @Override
        public void startEdit() {
            super.startEdit();
        }
    }

    private void onLoadSlaveUsers(SlaveUsersResult event) {
        // Collectors.toMap throws on a duplicate group id. The map is replaced before the tables
        // are filled, so cells created afterwards see the new groups.
        groups = event.getGroups().stream().collect(Collectors.toMap(UserGroupModel3::getId, UserGroupModel3::getTitle));

        usersTable.getItems().setAll(event.getUsers());
        totalLicenses = event.getStorage().getSlaveUsers();
        updateTotalLicenses();

        // Filled after the users table because the members column reads the users.
        groupsTable.getItems().setAll(event.getGroups());
    }

    private void updateTotalLicenses() {
        long activeUsers =  getActiveUsers();
        licensesUsed.setText(String.format(CommonStrings.getString("users_manager.licenses"), activeUsers, totalLicenses));
    }

    private long getActiveUsers() {
        return usersTable.getItems().stream().filter(slaveUser -> !slaveUser.isDeleted()).count();
    }

    public void createNewUser() {
        tabPane.getSelectionModel().select(usersTab);
        // When active users already fill every license, the limit dialog is shown instead of the
        // form. A successful create reloads the whole list rather than adding the user locally.
        if (totalLicenses <= getActiveUsers()) {
             new CloudLimitDialog("create_account", CommonStrings.getString("user.limit.message"), false).show();
            } else {
            new CreateAccountDialog().setSlave(true).showAndWait().ifPresent(authPair -> getSlaveUsersService.restart());
        }
    }

    public void createNewGroup() {
        // Zero licenses means groups are unavailable, and in that case the tab is not switched.
        if (totalLicenses == 0) {
            new CloudLimitDialog("user_manager.group.create",
                    CommonStrings.getString("user_manager.group.not_available"), false).show();
            return;
        }

        tabPane.getSelectionModel().select(groupsTab);

        TextInputDialog textInputDialog = new TextInputDialog();
        textInputDialog.setTitle(CommonStrings.getString("user_manager.group.create"));
        textInputDialog.setGraphic(null);
        textInputDialog.setContentText(CommonStrings.getString("user_manager.group.create.hint"));
        textInputDialog.setHeaderText(null);
        // OK stays disabled while the name is empty. The group is added locally only when the add
        // service succeeds.
        textInputDialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                .bind(textInputDialog.getEditor().textProperty().isEmpty());
        textInputDialog.showAndWait().ifPresent(groupName -> addUserGroupService.restart(groupName));
    }
}
