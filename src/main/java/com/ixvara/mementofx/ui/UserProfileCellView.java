/*
 * Loads the user list cell from FXML and fills its avatar, main line and secondary line from a
 * user profile. Pending users show their username with a pending label. Other users show either
 * the full display name with their email, or the short display name with their username.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.resources.CommonStrings;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class UserProfileCellView {
    @FXML HBox listCell;
    @FXML Label name, email;
    @FXML UserAvatarView avatar;

    public UserProfileCellView(UserProfileModel3 userProfileModel3, boolean pendingUser, boolean showFullName) {
        // This call must come first because it fills the @FXML fields the following lines use, and
        // they are null until then.
        new FXMLLoaderHelper<>("/views/user_list_cell.fxml", this);
        avatar.load(userProfileModel3);
        // When the secondary line's text is empty or null, it is hidden and, through the managed
        // binding, takes no layout space.
        email.visibleProperty().bind(email.textProperty().isNotEmpty());
        email.managedProperty().bind(email.visibleProperty());
        if (pendingUser){
            name.setText(userProfileModel3.getUsername());
            email.setText(CommonStrings.getString("pending_user"));
        }
        else {
            if (showFullName) {
                name.setText(userProfileModel3.getDisplayNameFull());
                email.setText(userProfileModel3.getEmail());
            } else {
                name.setText(userProfileModel3.getDisplayName());
                // The username appears as secondary text only when the profile has a name.
                // Otherwise the text is set to null, which hides the line.
                email.setText(CommonUtils.isEmpty(userProfileModel3.getName()) ? null : userProfileModel3.getUsername());
            }
        }
    }

    public HBox getListCell() {
        return listCell;
    }
}
