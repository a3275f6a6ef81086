/*
 * Lets the user choose an icon from the given packs, load one from an image file, or reset to
 * "default", and returns a string code. The controller calls back into setResult(IconImage) when
 * an icon is picked. Codes with the url: prefix are fetched, scaled to 128x128 and turned into an
 * inline: Base64 PNG, while other codes pass through unchanged. The browse and clear buttons set
 * the result and close the dialog themselves, so the result converter only maps cancel-type
 * buttons to null and otherwise keeps what was set.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.SelectIconDialogController;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

public class SelectIconDialog extends DialogFXMLBase<String, SelectIconDialogController> {

    private static final Logger log = Logger.getLogger(SelectIconDialog.class.getName());
    public static final String[] FIELD_ICONS =  {"field_general_flat", "field_material","field_account_flat", "field_business_flat","field_comm_flat","field_edu_flat","field_mult_flat","field_net_flat", "field_files", "icon_1"};
    public static final String[] LIB_ICONS =  {"flat", "old", "circle"};
    /**
     * setResult strips this prefix and replaces the code with inlined image data.
     */
    public static final String URL_IMAGE_PREFIX = "url:"; //not use in storage, only for dialog controller

    public SelectIconDialog(String[] packs, int iconSize) {
        // Defaults: browse button shown, clear button hidden.
        this(packs, iconSize, true, false);
    }

    public SelectIconDialog(String[] packs, int iconSize, boolean iconsFromFile, boolean clearIcon) {
        super("/views/select_icon_dialog.fxml");
        setTitle(CommonStrings.getString("select_icon.title"));
        // The method reference resolves to the private IconImage overload, so every controller
        // pick goes through the loading and URL checks.
        getController().init(packs, iconSize, this::setResult);
        setResizable(true);

        if(iconsFromFile) {
            ButtonType browseButton = new ButtonType(CommonStrings.getString("select_icon.custom.button"), ButtonBar.ButtonData.LEFT);
            getDialogPane().getButtonTypes().add(browseButton);
            Node browseButtonNode = this.getDialogPane().lookupButton(browseButton);
            browseButtonNode.addEventFilter(ActionEvent.ACTION, this::openBrowseFiles);
        }

        if(clearIcon) {
            ButtonType clearButton = new ButtonType(CommonStrings.getString("clear"), ButtonBar.ButtonData.LEFT);
            getDialogPane().getButtonTypes().add(clearButton);
            Node clearButtonNode = this.getDialogPane().lookupButton(clearButton);
            clearButtonNode.addEventFilter(ActionEvent.ACTION, actionEvent -> {
                setResult("default");
                close();
            });
        }

        getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        // Cancel-type buttons yield null; any other path keeps the result a handler already
        // stored.
        setResultConverter(param -> param.getButtonData().isCancelButton() ? null : getResult());
    }

    private void setResult(SelectIconDialogController.IconImage iconImage) {
        // A pick on an image that is still loading in the background does nothing until its
        // progress reaches 1.
        if(iconImage.isBackgroundLoading() && iconImage.getProgress() != 1) {
            return;
        }
        log.log(Level.INFO, "Selected icon with code " + iconImage.getCode());

        String code = null;
        if(iconImage.getCode().startsWith(URL_IMAGE_PREFIX)) {
            try {
                code = inlineImageFromURL(iconImage.getCode().substring(URL_IMAGE_PREFIX.length()));
            } catch (IOException e) {
                log.log(Level.WARNING, "Can't encode image from url " + iconImage.getCode());
            }
        }
        else {
            code = iconImage.getCode();
        }

        // A URL that failed to load or encode leaves code null, so the dialog stays open.
        if(code != null) {
            setResult(code);
            close();
        }
    }

    private void openBrowseFiles(ActionEvent eventFilter) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("image.chooser_dialog_title"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(CommonStrings.getString("files.images"), "*.jpg", "*.jpeg", "*.png", "*.bmp", "*.gif"));
        File file = fileChooser.showOpenDialog(this.getDialogPane().getScene().getWindow());
        if (file != null) {
            try {
                // A local file goes through the same inlining as a remote URL, via its file: URI.
                setResult(inlineImageFromURL(file.toURI().toString()));
                close();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        // Consumed in every case, so the browse button only closes the dialog through the close()
        // above after a file is chosen.
        eventFilter.consume();
    }

    private static String inlineImageFromURL(String url) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();

        // Requests 128x128 ignoring aspect ratio, without smoothing, and loads synchronously
        // because background loading is off.
        Image img = new Image(url, 128, 128, false, false);
        // A failed load returns null instead of throwing.
        if(!img.isError()) {
            ImageIO.write(SwingFXUtils.fromFXImage(img, null), "png", bao);
            return "inline:" + Base64.getEncoder().encodeToString(bao.toByteArray());
        }
        return null;
    }
}
