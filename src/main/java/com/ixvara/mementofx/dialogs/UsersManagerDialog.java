/*
 * Builds the users manager dialog from its FXML view and adds left-aligned buttons that create an
 * account or a group, plus Close and Help. The two create buttons call controller actions from
 * action event filters that consume the event, so the dialog stays open after they are clicked.
 * Both are disabled while the controller's progress node is visible.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.UsersManagerDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

public class UsersManagerDialog extends DialogFXMLBase<ButtonType, UsersManagerDialogController> {

    public UsersManagerDialog() {
        super("/views/users_manager.fxml");
        setTitle(CommonStrings.getString("menu.users_manager"));
        UIUtils.setDialogIcon(this, "/images/toolbar/users-32.png");

        ButtonType addUserButton = new ButtonType(CommonStrings.getString("create_account"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().addAll(addUserButton, ButtonType.CLOSE);
        Node addUserButtonNode = getDialogPane().lookupButton(addUserButton);
        // Consuming the action in the filter keeps the dialog pane from taking the click as a
        // result and closing the dialog.
        addUserButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            getController().createNewUser();
            event.consume();
        });
        // Binding to the progress node's visibility blocks a second request while one is running.
        addUserButtonNode.disableProperty().bind(getController().getProgress().visibleProperty());

        ButtonType groupsButton = new ButtonType(CommonStrings.getString("user_manager.group.create"), ButtonBar.ButtonData.LEFT);
        getDialogPane().getButtonTypes().add(groupsButton);
        Node groupButtonNode = getDialogPane().lookupButton(groupsButton);
        groupButtonNode.addEventFilter(ActionEvent.ACTION, event -> {
            getController().createNewGroup();
            event.consume();
        });
        groupButtonNode.disableProperty().bind(getController().getProgress().visibleProperty());


        Button helpButtonNode = UIUtils.createHelpButton(this, "users", ButtonBar.ButtonData.HELP);
        // Help and Close leave uniform sizing, so they keep their own width.
        ButtonBar.setButtonUniformSize(helpButtonNode, false);
        Button closeButton = (Button)getDialogPane().lookupButton(ButtonType.CLOSE);
        ButtonBar.setButtonUniformSize(closeButton, false);
    }
}
