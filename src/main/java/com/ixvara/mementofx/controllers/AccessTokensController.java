/*
 * Shows the account's cloud access tokens in an editable table and keeps each edit synchronized
 * with the server. initialize builds the library name map, wires every column, then starts
 * ListAccessTokensService; while that runs the progress indicator is shown and the table hidden.
 * Checkbox columns map to single bits of a token's access mask and the libraries column to its
 * library list; any change mutates the AccessToken3 in place and then calls saveToken. Row buttons
 * copy a token id or delete the token, and generateToken appends the server-created token when the
 * request succeeds.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.AccessToken3;
import com.ixvara.mementofx.client.CloudCommandService;
import com.ixvara.mementofx.client.EditAccessTokenService;
import com.ixvara.mementofx.client.ListAccessTokensService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.ui.ActionButtonTableCell;
import com.ixvara.mementofx.ui.CheckComboBoxTableCell;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;

import org.apache.commons.collections.CollectionUtils;
import org.controlsfx.control.CheckComboBox;

/**
 * Lists the account's cloud access tokens and lets each token's permission bits and library scope
 * be edited in place; every change is pushed through that token's own EditAccessTokenService.
 */
public class AccessTokensController extends BorderPane implements Initializable {
    public TableView<AccessToken3> tokensTable;
    public ProgressIndicator progress;
    public TableColumn<AccessToken3, String> tokenColumn;
    public TableColumn<AccessToken3, Boolean> readColumn;
    public TableColumn<AccessToken3, Boolean> writeColumn;
    public TableColumn<AccessToken3, Boolean> createColumn;
    public TableColumn<AccessToken3, Boolean> deleteColumn;
    public TableColumn<AccessToken3, ObservableList<String>> librariesColumn;
    public TableColumn<AccessToken3, Button> deleteTokenColumn;
    public TableColumn<AccessToken3, Button> copyTokenColumn;

    private ListAccessTokensService listAccessTokensService = new ListAccessTokensService();
    /**
     * One edit service per token (by identity), so a save of one token never cancels another's.
     */
    private Map<AccessToken3, EditAccessTokenService> editServices = new IdentityHashMap<>();
    private EditAccessTokenService generateTokenService = new EditAccessTokenService();
    /**
     * Library id to display title, in insertion order: "all" first, then the owned libraries
     * sorted. This order also fixes the CheckComboBox item order, so index 0 is always "all".
     */
    private Map<String, String> librariesNames = new LinkedHashMap<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        librariesNames.put("all", CommonStrings.getString("search.all_libraries"));
        // Only enabled libraries the user owns are offered; ids of other libraries already on a
        // token render as "Unknown" through the cell converter.
        Database.DB.listEnabledLibraries().stream()
                .filter(LocalLibrary::isOwner)
                .sorted()
                .forEach(l -> librariesNames.put(l.getUuid(), l.getTitle()));

        tokenColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getId()));
        tokenColumn.setStyle("-fx-alignment: CENTER-LEFT;");

        // access bit flags: read = 1, write = 2, delete = 4, create = 8
        readColumn.setCellValueFactory(param -> createAccessBooleanProperty(param.getValue(), AccessToken3.ACCESS_READ));
        readColumn.setCellFactory(CheckBoxTableCell.forTableColumn(readColumn));

        writeColumn.setCellValueFactory(param -> createAccessBooleanProperty(param.getValue(), AccessToken3.ACCESS_WRITE));
        writeColumn.setCellFactory(CheckBoxTableCell.forTableColumn(writeColumn));

        createColumn.setCellValueFactory(param -> createAccessBooleanProperty(param.getValue(), AccessToken3.ACCESS_CREATE));
        createColumn.setCellFactory(CheckBoxTableCell.forTableColumn(createColumn));

        deleteColumn.setCellValueFactory(param -> createAccessBooleanProperty(param.getValue(), AccessToken3.ACCESS_DELETE));
        deleteColumn.setCellFactory(CheckBoxTableCell.forTableColumn(deleteColumn));

        librariesColumn.setStyle("-fx-alignment: CENTER-LEFT;");
        // The cell gets a copy of the token's library list, so checking items in the editor leaves
        // the token untouched until the edit is committed.
        librariesColumn.setCellValueFactory(param -> new SimpleListProperty<>(FXCollections.observableArrayList(param.getValue().getLibraries())));
        librariesColumn.setCellFactory(param -> new LibrariesTableCell(librariesNames));
        librariesColumn.setOnEditCommit(event -> {
            // Order-insensitive, count-aware comparison: committing the same set in another order
            // does not trigger a save.
            if (!CollectionUtils.isEqualCollection(event.getNewValue(), event.getRowValue().getLibraries())) {
                event.getRowValue().getLibraries().clear();
                event.getRowValue().getLibraries().addAll(event.getNewValue());
                // restart cancels any save of this token still running, so only the latest state
                // of a token is sent.
                saveToken(event.getRowValue());
            }
        });

        copyTokenColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null, CommonStrings.getString("tokens.copy.hint"), "/images/toolbar/copy-16.png", this::onCopyToken));
        deleteTokenColumn.setCellFactory(ActionButtonTableCell.forTableColumn(null, CommonStrings.getString("delete"), "/images/toolbar/bootstrap/trash_can_outline_grey_18dp.png", this::onDeleteToken));

        generateTokenService.setOnSucceeded(event -> {
            tokensTable.getItems().add(generateTokenService.getValue());
        });

        // Only the listing run drives the spinner; edit, generate and delete requests run without
        // hiding the table.
        progress.visibleProperty().bind(listAccessTokensService.runningProperty());
        tokensTable.visibleProperty().bind(progress.visibleProperty().not());

        listAccessTokensService.setOnSucceeded(event -> {
            tokensTable.getItems().setAll(listAccessTokensService.getValue());
        });
        listAccessTokensService.start();
    }

    /**
     * Places the token id as plain text on the system clipboard.
     */
    private void onCopyToken(AccessToken3 token3) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(token3.getId());
        clipboard.setContent(content);
    }

    /**
     * After confirmation the row is removed from the table first, and the server delete then runs
     * in the background without being awaited.
     */
    private void onDeleteToken(AccessToken3 token) {
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("tokens.delete.confirmation"), token.getId()));
        if (alert.showAndWait().get() == ButtonType.OK) {
            tokensTable.getItems().remove(token);
            new CloudCommandService<>(() -> MementoAPI.GET.deleteAccessToken(token.getId())).start();
        }
    }

    /**
     * Builds a checkbox value for one access bit, read from the token's current mask; the listener
     * fires only when the value changes, not at construction, so rendering a cell never saves.
     * Setting ORs the bit in and clearing ANDs its complement, keeping the other bits: with a mask
     * of 3 and a flag of 2, clearing gives 3 & ~2 = 1, and setting a flag of 8 on that gives 9.
     */
    private SimpleBooleanProperty createAccessBooleanProperty(AccessToken3 token, int accessFlag) {
        SimpleBooleanProperty property = new SimpleBooleanProperty((token.getAccess() & accessFlag) != 0);
        property.addListener((observable, oldValue, newValue) -> {
            token.setAccess(newValue ? (token.getAccess() | accessFlag) : (token.getAccess() & (~accessFlag)));
            saveToken(token);
        });
        return property;
    }

    /**
     * Lazily creates the token's service on its first save and reuses it after that; identity keys
     * mean two equal but distinct token objects get separate services.
     */
    private void saveToken(AccessToken3 token) {
        editServices.computeIfAbsent(token, t -> new EditAccessTokenService()).restart(token);
    }

    /**
     * Asks the server to create a default token through the shared generate service; restarting it
     * while a request runs cancels that request, and only a succeeded run appends a row.
     */
    public void generateToken() {
        AccessToken3 token = AccessToken3.createDefault();
        generateTokenService.restart(token);
    }

    /**
     * Exposed so callers can observe or bind to the state of the generation request.
     */
    public EditAccessTokenService getGenerateTokenService() {
        return generateTokenService;
    }

    /**
     * Edits a token's library ids as a checklist whose labels come from librariesNames.
     */
    private static class LibrariesTableCell extends CheckComboBoxTableCell<AccessToken3, String> {
        public LibrariesTableCell(Map<String, String> librariesNames) {
            super(TextUtils.creteStringConverter(id -> librariesNames.getOrDefault(id, "Unknown")),
                    FXCollections.observableArrayList(librariesNames.keySet()));
        }


        @Override
        public void startEdit() {
            super.startEdit();
        }

        @Override
        protected void onCustomizeChoiceBox(CheckComboBox<String> choiceBox) {
            // Keeps "all" exclusive of specific libraries. Checking "all" while others are checked
            // resets the selection to just index 0, which is "all"; checking any specific library
            // unchecks index 0. For example, {"all"} plus library X becomes {X}, and {X} plus
            // "all" becomes {"all"}.
            choiceBox.getCheckModel().getCheckedItems().addListener((ListChangeListener<Object>) c -> {
                while(c.next()){
                    if (c.wasAdded()) {
                        if (c.getAddedSubList().contains("all") && choiceBox.getCheckModel().getCheckedItems().size() > 1) {
                            choiceBox.getCheckModel().clearChecks();
                            choiceBox.getCheckModel().check(0);
                        } else  if (!c.getAddedSubList().contains("all")) {
                            choiceBox.getCheckModel().clearCheck(0);
                        }
                    }
                }
            });
        }
    }
}
