/*
 * Shows and edits one library's access rights as a table with one LibraryRightModel3 per row. init
 * collects the library's user-type fields, configures every column through initPermissionTable,
 * loads the rows with GetLibraryPermissionsService and creates the single SetLibraryRightService.
 * Every change (a column edit, a field-permission list change, adding a user or the public entry,
 * deleting a row) first mutates the row model and then restarts that shared service with it. The
 * service's success handler appends rows for new logins and hides the add-user popup. Its failure
 * handler reports the error and may reload the table. init must run before any edit, because the
 * service and the popup are created there.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.RightConditionModel3;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.client.GetLibraryPermissionsService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.SetLibraryRightService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CloudLimitDialog;
import com.ixvara.mementofx.fields.UserFieldController;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.ui.UserProfileCellView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ChoiceBoxTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PopOver;

/**
 * The public control fields are not assigned in the code shown here, so they must be filled in
 * before init or initPermissionTable runs.
 */
public class LibraryPermissionsController extends BorderPane {
    public ProgressIndicator progress;
    public TableView<LibraryRightModel3> permissionsTable;
    public TableColumn<LibraryRightModel3, Object> userColumn;
    public TableColumn<LibraryRightModel3, AccessItem> readColumn;
    public TableColumn<LibraryRightModel3, AccessItem> writeColumn;
    public TableColumn<LibraryRightModel3, AccessItem> createColumn;
    public TableColumn<LibraryRightModel3, AccessItem> deleteColumn;
    public Button deleteUserButton;
    public Button addUserButton;
    public TableColumn<LibraryRightModel3, ObservableList<FieldRightModel3>> fieldsColumns;
    public TableColumn<LibraryRightModel3, ObservableList<SpecialPermission>> specialColumns;

    /**
     * Created in init and used by onAddUser and by the save service's handlers, so it is null
     * until init has run.
     */
    private PopOver addUserPopup;
    private LocalLibrary library;
    /**
     * One service instance is shared by every row; restart cancels a run still in progress, so two
     * quick edits can leave only the later request finished.
     */
    private SetLibraryRightService setLibraryRightService;

    public LibraryPermissionsController() {
    }

    /**
     * allowRightsByFields holds one code-3 item per user field, and these items are appended to
     * the write and delete choices; with user fields titled Owner and Editor, the write choice box
     * offers codes 1, 2, 0, then Owner and Editor.
     */
    public void initPermissionTable(List<FieldTemplate> userFields) {
        final ObservableList<AccessItem> allowRightsByFields = FXCollections.observableArrayList(
                userFields.stream().map(t-> new AccessItem(3).setConditionField(t)).collect(Collectors.toList()));

        // The value is an Object because getPermissionOwner returns either a String or a user
        // profile, and PermissionOwnerCell renders each kind differently.
        userColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(getPermissionOwner(param.getValue())));
        userColumn.setCellFactory(param -> new PermissionOwnerCell());
        readColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new AccessItem(param.getValue().getRead())));
        // Only the choices whose code and condition field both match (through AccessItem.equals) a
        // freshly built cell value show as selected, so read rows never carry a condition field.
        readColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(new AccessItem(1),
                new AccessItem(2)));
        readColumn.setOnEditCommit(event -> {
            // Only the bare code is stored, and then the whole row model is sent to the server.
            event.getRowValue().mRead = event.getNewValue().code;
            setLibraryRightService.restart(event.getRowValue());
        });

        // createWrite turns a stored code 3 with an unresolvable condition into code 0, so the
        // displayed value always matches one of the choices.
        writeColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(AccessItem.createWrite(param.getValue(), userFields)));
        writeColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(FXCollections.concat(
                FXCollections.observableArrayList(new AccessItem(1), new AccessItem(2), new AccessItem(0)),
                allowRightsByFields)));
        writeColumn.setOnEditCommit(event -> {
            event.getRowValue().mWrite = event.getNewValue().code;
            // Conditions are rewritten before restart so that the request carries the condition
            // that matches the new code.
            commitConditions(event, "write");
            setLibraryRightService.restart(event.getRowValue());
        });

        createColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(new AccessItem(param.getValue().isCreate() ? 1 : 0)));
        createColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(new AccessItem(1), new AccessItem(0)));
        createColumn.setOnEditCommit(event -> {
            // Any code other than 1 stores false, so choosing 0 clears the create right.
            event.getRowValue().mCreate = event.getNewValue().code == 1;
            setLibraryRightService.restart(event.getRowValue());
        });

        deleteColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(AccessItem.createDelete(param.getValue(), userFields)));
        deleteColumn.setCellFactory(ChoiceBoxTableCell.forTableColumn(FXCollections.concat(
                FXCollections.observableArrayList(new AccessItem(1), new AccessItem(2), new AccessItem(0)),
                allowRightsByFields)));
        deleteColumn.setOnEditCommit(event -> {
            event.getRowValue().mDelete = event.getNewValue().code;
            commitConditions(event, "delete");
            setLibraryRightService.restart(event.getRowValue());
        });

        fieldsColumns.setCellFactory(param -> new FieldPermissionCell());
        // The cell value is a new list on every request, and edits to that list save the row
        // through the listener added in createFieldPermissionsList.
        fieldsColumns.setCellValueFactory(param -> new SimpleObjectProperty<>(createFieldPermissionsList(param)));

        // The special column offers a single option; its value holds COPY_STRUCTURE only when the
        // row can copy the structure.
        specialColumns.setCellFactory(p -> new CheckComboBoxTableCell<>(new TitledObjectStringConverter<>(), FXCollections.observableArrayList(SpecialPermission.COPY_STRUCTURE)));
        specialColumns.setCellValueFactory(param ->
            new SimpleObjectProperty<>(
                    param.getValue().isCanCopyStructure() ?
                            FXCollections.observableArrayList(SpecialPermission.COPY_STRUCTURE) :
                            FXCollections.emptyObservableList()));
        specialColumns.setOnEditCommit(event -> {
            // bit 8 of the workplace flags allows copying the library structure
            event.getRowValue().mWorkplace =
                    (event.getNewValue().contains(SpecialPermission.COPY_STRUCTURE) ?
                            event.getRowValue().mWorkplace | 8 :
                            event.getRowValue().mWorkplace & ~8);
            setLibraryRightService.restart(event.getRowValue());
        });

    }

    /**
     * Drops every condition of rightType and adds one back only for code 3, storing the field
     * number as text. Choosing field number 5 for "write" leaves exactly one ("write", "5")
     * condition, while choosing code 1 leaves none for write.
     */
    public void commitConditions(TableColumn.CellEditEvent<LibraryRightModel3, AccessItem> event, String rightType) {
        event.getRowValue().getConditions().removeIf(r -> rightType.equals(r.getRight()));
        if (event.getNewValue().code == 3) {
            event.getRowValue().getConditions().add(new RightConditionModel3(rightType, String.valueOf(event.getNewValue().conditionField.getNumber())));
        }
    }

    /**
     * Copies the row's fields into a new observable list, or uses an empty list when getFields is
     * null. Any later change to that copy, including one made by the field-permissions popup that
     * receives it, replaces mFields with a snapshot of the whole list and saves the row.
     */
    private ObservableList<FieldRightModel3> createFieldPermissionsList(TableColumn.CellDataFeatures<LibraryRightModel3, ObservableList<FieldRightModel3>> param) {
        final ObservableList<FieldRightModel3> list =
                param.getValue().getFields() != null ?
                FXCollections.observableArrayList(param.getValue().getFields()) :
                FXCollections.observableArrayList();
        list.addListener(new ListChangeListener<FieldRightModel3>() {
            @Override
            public void onChanged(Change<? extends FieldRightModel3> c) {
                param.getValue().mFields = new ArrayList<>(c.getList());
                setLibraryRightService.restart(param.getValue());
            }
        });
        return list;
    }

    /**
     * Groups become "@" plus the group title, the public login becomes a localized label, and any
     * other login is looked up as a user profile.
     */
    private Object getPermissionOwner(LibraryRightModel3 rightModel) {
        if (rightModel.isRightForGroup()) {
            return "@" + rightModel.getGroup().getTitle();
        } else if ("_all_memento_users_".equals(rightModel.mUserLogin)) {
            return CommonStrings.getString("library.permissions.all");
        } else {
            return Database.DB.getUserProfile(rightModel.mUserLogin);
        }
    }

    public void init(LocalLibrary library) {
        this.library = library;
        // Only fields whose controller is a UserFieldController can act as write or delete
        // conditions.
        List<FieldTemplate> userFields =  ModelUtils.getFields(library.getUuid()).stream()
                .filter(t->t.getController() instanceof UserFieldController).collect(Collectors.toList());

        initPermissionTable(userFields);

        GetLibraryPermissionsService getPermission = new GetLibraryPermissionsService(library.getUuid());
        // The spinner is shown while the load runs, and the table is hidden for exactly that time.
        progress.visibleProperty().bind(getPermission.runningProperty());
        permissionsTable.visibleProperty().bind(progress.visibleProperty().not());
        // A successful load replaces all rows, which discards local edits that were not saved.
        getPermission.setOnSucceeded(event -> permissionsTable.getItems().setAll(getPermission.getValue()));
        getPermission.start();

        setLibraryRightService = new SetLibraryRightService(library.getUuid());
        setLibraryRightService.setOnSucceeded(event -> {
            // A saved right for which isAllDeny is true is not re-added; onDelete has already
            // removed such a row from the table.
            if (setLibraryRightService.getValue().isAllDeny()) return;
            Integer index = getRightModelIndex(setLibraryRightService.getValue().mUserLogin);
            // A login already present needs no new row, because edits change the row's model in
            // place.
            if (index == null) {
                permissionsTable.getItems().add(setLibraryRightService.getValue());
                permissionsTable.getSelectionModel().select(setLibraryRightService.getValue());
            }
            addUserPopup.hide();
        });

        FXMLLoaderHelper<AddPermissionUserController> loader = new FXMLLoaderHelper<>("/views/add_permission_user.fxml");
        addUserPopup = new PopOver(loader.getLayout());
        // The callback receives a login and grants create plus code 1 for read, write and delete;
        // the controller also gets the service and the popup so it can follow the request.
        loader.getController().init(s->{
            LibraryRightModel3 rightModel = new LibraryRightModel3();
            rightModel.mUserLogin = s;
            rightModel.mCreate = true;
            rightModel.mRead = 1;
            rightModel.mWrite = 1;
            rightModel.mDelete = 1;
            setLibraryRightService.restart(rightModel);
        }, setLibraryRightService, addUserPopup);

        addUserPopup.setTitle(CommonStrings.getString("library.permissions.add_user"));
        addUserPopup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        addUserPopup.setOnShowing(event -> loader.getController().setError(""));
        setLibraryRightService.setOnFailed(event -> {
            // Failures are shown in the add-user popup while it is open; otherwise an error dialog
            // is shown and the permissions are reloaded from the server.
            if (addUserPopup.isShowing()) {
                // Errors raised while the popup is showing stay inside it.
                loader.getController().setError(getAddUserErrorMessage());
            } else {
                new Alert(Alert.AlertType.ERROR, getAddUserErrorMessage()).show();
                // Reloading replaces the rows with the server's state, so the failed local change
                // is no longer shown.
                getPermission.restart();
            }
        });

        // Delete is enabled only while a row is selected, which keeps onDelete from getting a null
        // item.
        deleteUserButton.disableProperty().bind(permissionsTable.getSelectionModel().selectedItemProperty().isNull());

    }

    /**
     * A MementoRequestException is mapped to the resource key "error." plus its message; any other
     * exception's own message is used.
     */
    private String getAddUserErrorMessage() {
        if (setLibraryRightService.getException() instanceof MementoAPI.MementoRequestException) {
            return CommonStrings.getString("error." + ((MementoAPI.MementoRequestException)setLibraryRightService.getException()).getErrorMessage());
        } else {
            return setLibraryRightService.getException().getMessage();
        }
    }

    /**
     * Returns the index of the first row whose login equals the given one, or null when no row
     * matches.
     */
    private Integer getRightModelIndex(String login) {
        LibraryRightModel3 model = permissionsTable.getItems().stream().filter(right -> right.mUserLogin.equals(login)).findFirst().orElse(null);
        return model != null ? permissionsTable.getItems().indexOf(model) : null;
    }

    public void onDelete(ActionEvent actionEvent) {
        LibraryRightModel3 item = permissionsTable.getSelectionModel().getSelectedItem();
        // The row is removed before saving, and every right is cleared so that the request
        // withdraws access.
        permissionsTable.getItems().remove(item);
        item.mDelete = 0;
        item.mWrite = 0;
        item.mRead = 0;
        item.mCreate = false;
        setLibraryRightService.restart(item);
    }

    public void onAddUser(ActionEvent actionEvent) {
        addUserPopup.show(addUserButton);
        // Detaching is turned off each time the popup is shown.
        addUserPopup.setDetachable(false);
    }

    public void onAddPublic(ActionEvent actionEvent) {
        // At most one public row is created: an existing one is only selected.
        Integer index = getRightModelIndex("_all_memento_users_");
        if (index == null) {
            // The public entry starts with read code 1 only, with no create, write or delete.
            LibraryRightModel3 rightModel = new LibraryRightModel3();
            rightModel.mUserLogin = "_all_memento_users_";
            rightModel.mCreate = false;
            rightModel.mWrite = 0;
            rightModel.mDelete = 0;
            rightModel.mRead = 1;

            setLibraryRightService.restart(rightModel);
        } else {
            permissionsTable.getSelectionModel().select((int)index);
        }
    }


    /**
     * Pairs a permission code with an optional user field. Code 3 means the right depends on that
     * field, and its label is the field's title; other codes are labelled from the
     * "library.permissions." resource keys.
     */
    private static class AccessItem {
        private int code;
        private FieldTemplate conditionField;

        /**
         * A stored condition naming field 7 when no user field 7 exists resolves to no field, so
         * the code falls back to 0.
         */
        public static AccessItem createWrite(LibraryRightModel3 right, List<FieldTemplate> usersFields) {
            AccessItem item = new AccessItem(right.getWrite());
            if (item.code == 3) {
                if (!item.setConditionField(right, "write", usersFields)) item.code = 0;
            }
            return item;
        }

        public static AccessItem createDelete(LibraryRightModel3 right, List<FieldTemplate> usersFields) {
            AccessItem item = new AccessItem(right.getDelete());
            if (item.code == 3) {
                if (!item.setConditionField(right, "delete", usersFields)) item.code = 0;
            }
            return item;
        }

        public AccessItem(int code) {
            this.code = code;
        }

        public boolean setConditionField(LibraryRightModel3 right, String rightType, List<FieldTemplate> usersFields) {
            List<RightConditionModel3> condition = right.getConditionsByRight(rightType);
            if (condition.size() > 0) {
                // Only the first condition is read, and non-numeric text becomes -1, which matches
                // no field unless a field numbered -1 exists.
                int userFieldNumber = NumberUtils.toInt(condition.get(0).getCondition(), -1);
                conditionField = usersFields.stream().filter(t -> t.getNumber() == userFieldNumber).findFirst().orElse(null);
            }
            // The result also reflects a field set earlier, since conditionField is not cleared
            // when no condition exists.
            return conditionField != null;
        }

        public AccessItem setConditionField(FieldTemplate conditionField) {
            this.conditionField = conditionField;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AccessItem that = (AccessItem) o;
            return code == that.code && Objects.equals(conditionField, that.conditionField);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, conditionField);
        }

        @Override
        public String toString() {
            // Code 3 needs a non-null field; the factory methods return code 3 only after a field
            // is resolved.
            if (code == 3) {
                return conditionField.getTitle();
            }
            return CommonStrings.getString("library.permissions." + code);
        }
    }

    /**
     * The user-profile case uses the row's wait flag; group and public names show as text beside a
     * 32 by 32 icon, and the "@" prefix selects the group image.
     */
    private static class PermissionOwnerCell extends TableCell<LibraryRightModel3, Object> {
        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && getTableRow().getItem() != null) {
                if (item instanceof UserProfileModel3) {
                    setGraphic(new UserProfileCellView((UserProfileModel3)item, (getTableRow().getItem().isWait()), true).getListCell());
                } else if (item instanceof String) {
                    setText(item.toString());
                    setGraphicTextGap(8);
                    ImageView imageView = new ImageView(new Image(item.toString().startsWith("@") ? "/images/ui/user-groups-64.png" : "/images/ui/share-62.png"));
                    imageView.setFitHeight(32);
                    imageView.setFitWidth(32);
                    setGraphic(imageView);
                }
            } else {
                setText(null);
                setGraphic(null);
            }
        }
    }

    /**
     * Its single constant is both the only option in the special column and the marker of the
     * copy-structure bit in a row's value.
     */
    enum SpecialPermission implements ITitledObject{
        COPY_STRUCTURE;

        @Override
        public String getTitle() {
            return CommonStrings.getString("permissions.special.copy_structure");
        }
    }

    /**
     * An inner class because the popup needs the enclosing controller's library.
     */
    private class FieldPermissionCell extends TableCell<LibraryRightModel3, ObservableList<FieldRightModel3>> {
        private Hyperlink link = new Hyperlink("Fields");

        @Override
        protected void updateItem(ObservableList<FieldRightModel3> item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // The binding depends on the list, so the count in the link text updates as field
                // permissions are added or removed; each update replaces the previous binding.
                link.textProperty().bind(Bindings.createStringBinding(
                        () -> CommonStrings.getString("fields") + " (" + item.size() + ")",
                        item));
                link.setOnAction(event -> openFieldPermissionsPopup(link, item));
                link.setVisited(true);
                setGraphic(link);
            } else {
                setGraphic(null);
            }
        }

        private void openFieldPermissionsPopup(Hyperlink link, ObservableList<FieldRightModel3> fieldsPermissions) {
            // On a non-corporate account, a limit dialog is shown instead and no editor opens.
            if (!MementoAPI.GET.isCorporate()) {
                new CloudLimitDialog("library.permissions.fields", CommonStrings.getString("limit.permissions.field"), false).show();
                return;
            }
            FXMLLoaderHelper<EditFieldPermissionsController> loader = new FXMLLoaderHelper<>("/views/edit_field_permissions.fxml");
            // The editor receives the row's observable list itself, so its changes reach the save
            // listener.
            loader.getController().init(library.getUuid(), fieldsPermissions);

            PopOver popup = new PopOver(loader.getLayout());
            popup.setTitle(CommonStrings.getString("library.permissions.fields"));
            popup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
            popup.show(link);
        }
    }
}
