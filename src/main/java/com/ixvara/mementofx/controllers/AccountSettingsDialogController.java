/*
 * Backs the account settings form. init fills the avatar and profile text fields from a
 * UserProfileModel3 and hides the password section for Google sign-in accounts. onUploadAvatar
 * lets the user pick and crop a new picture, and the getters hand the edited values back to the
 * caller.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.dialogs.ChangePasswordDialog;
import com.ixvara.mementofx.ui.controls.UserAvatarView;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

public class AccountSettingsDialogController extends GridPane {
    public UserAvatarView avatar;
    public TextField fullName;
    public TextField username;
    public TextField email;
    public VBox changePassword;

    /**
     * Null until the user picks a file; after that it holds the cropped square image.
     */
    private Image avatarImage;

    public void init(UserProfileModel3 userProfileModel) {
        avatar.load(userProfileModel);
        fullName.setText(userProfileModel.getName());
        changePassword.setVisible(!MementoAPI.GET.isGoogleSignIn());
        username.setText(userProfileModel.getUsername());
        email.setText(userProfileModel.getEmail());
    }

    public void onUploadAvatar(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"),"*.jpg", "*.jpeg", "*.png"));
        File file = fileChooser.showOpenDialog(avatar.getScene().getWindow());
        if (file != null) {
            // Loaded scaled to fit within 256 by 256, with the aspect ratio kept and smoothing on.
            avatarImage = new Image(file.toURI().toString(), 256.0, 256.0, true, true);

            // crop to a centered square
            PixelReader pixelReader = avatarImage.getPixelReader();
            int width = (int) avatarImage.getWidth();
            int height = (int) avatarImage.getHeight();
            // Keeps the centered square across the longer side: a 256x192 image is cut at x = (256
            // - 192) / 2 = 32 with side 192, while a square image is used whole from (0, 0).
            avatarImage = (width > height) ?
                    new WritableImage(pixelReader, (width - height) / 2, 0, height, height) :
                    new WritableImage(pixelReader, 0, (height - width) / 2, width, width);

            avatar.getChildren().clear();
            avatar.load(avatarImage);
        }
    }

    public Image getAvatarImage() {
        return avatarImage;
    }

    /**
     * Returns the picked avatar as Base64-encoded PNG bytes, or null when nothing was picked or
     * the encoding failed.
     */
    public String getAvatar() {
        if (avatarImage != null) {
            try {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                ImageIO.write(SwingFXUtils.fromFXImage(avatarImage, null), "png", bao);
                return Base64.getEncoder().encodeToString(bao.toByteArray());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getFullName() {
        // Blank or whitespace-only input yields null rather than an empty string.
        return StringUtils.trimToNull(fullName.getText());
    }

    public void onChangePassword(ActionEvent actionEvent) {
        new ChangePasswordDialog().showAndWait();
    }
}
