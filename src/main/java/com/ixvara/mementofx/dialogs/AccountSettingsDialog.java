/*
 * Edits a user's full name and avatar in an FXML dialog and returns them as an AccountSettings
 * value. The controller is seeded from the given profile model. The result converter then reads
 * its current values only when OK closes the dialog.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.controllers.AccountSettingsDialogController;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import javafx.scene.control.ButtonType;

public class AccountSettingsDialog extends DialogFXMLBase<AccountSettingsDialog.AccountSettings, AccountSettingsDialogController>{


    /**
     * Holds the two values the dialog hands back. Both are set once in the constructor and have no
     * setters.
     */
    public static class AccountSettings{
        private String fullName;
        private String avatar;

        public AccountSettings(String fullName, String avatar) {
            this.fullName = fullName;
            this.avatar = avatar;
        }

        public String getFullName() {
            return fullName;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    public AccountSettingsDialog(UserProfileModel3 userProfileModel) {
        super("/views/account_settings_dialog.fxml");

        setTitle(CommonStrings.getString("settings.account.title"));

        UIUtils.setDialogIcon(this, "/images/toolbar/gender_neutral_user_32px.png");
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // Seeds the controller's inputs from the profile before the dialog is shown, so the user
        // starts from the current values.
        getController().init(userProfileModel);

        // Any button other than OK, including Cancel, yields null, which makes showAndWait return
        // an empty Optional.
        setResultConverter(param -> param == ButtonType.OK ?
                new AccountSettings(getController().getFullName(), getController().getAvatar()) : null);
    }
}
