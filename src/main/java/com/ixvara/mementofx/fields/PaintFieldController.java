/*
 * Signature field built on the image field: the user draws in a PaintDialog sized and colored from
 * PaintOptions. The result is saved as a PNG in the field's local file directory and shown as a
 * new edit node. PaintOptions is stored as JSON in the template's content. Each property-sheet
 * editor reloads the options, changes one value and saves them again.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.PaintDialog;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public class PaintFieldController extends ImageFieldController {
    private static final int DEFAULT_SIGNATURE_WIDTH = 400;
    private static final int DEFAULT_SIGNATURE_HEIGHT = 400;
    private static final int DEFAULT_PAINT_COLOR = 0xFF333333;
    private static final int DEFAULT_PAINT_WIDTH = 5;
    private static final int DEFAULT_BACKGROUND_COLOR = 0xFFAAAAAA;

    @Override
    public String getTitle() {
        return "field.type.signature";
    }

    @Override
    public String getCode() {
        return "ft_signature";
    }

    /**
     * Replaces the base "new image" control with a Create button that opens the paint dialog.
     */
    @Override
    protected Node createCardEditNewNode(EntryField field, Pane cardEditPane) {
        Button newPaintButton = new Button(CommonStrings.getString("create"));
        newPaintButton.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);
        newPaintButton.setOnAction(event -> createNewPaint(field, cardEditPane));
        return newPaintButton;
    }

    /**
     * The dialog is window-modal over the card's window. If drawing is cancelled, nothing is
     * written. On success, a node for the file's URI is appended at the end of the child
     * container. An I/O failure is rethrown unchecked.
     */
    private void createNewPaint(EntryField field, Pane cardEditPane) {
        final PaintDialog paintDialog = new PaintDialog(getPaintOptions(field.getTemplate()));
        paintDialog.initOwner(cardEditPane.getScene().getWindow());
        paintDialog.initModality(Modality.WINDOW_MODAL);
        paintDialog.setTitle(field.getTemplate().getTitle());
        Optional<WritableImage> writableImage = paintDialog.showAndWait();
        if(writableImage.isPresent()){
            try {
                File file = getPaintFile(field);
                // The JavaFX image is converted to an AWT image because ImageIO only writes AWT
                // images.
                ImageIO.write(SwingFXUtils.fromFXImage(writableImage.get(), null), "png", file);

                Pane fieldsPane = findChildContainer(cardEditPane);
                fieldsPane.getChildren().add(createCardEditNode(field, file.toURI(), fieldsPane, fieldsPane.getChildren().size()));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * The file name is the current local time to the second plus ".png", placed in the field's
     * local files directory.
     */
    private File getPaintFile(EntryField field) {
        return new File(getLocalFieldFilesDir(field),
                new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date()) + ".png");
    }

    private PaintOptions getPaintOptions(FieldTemplate field) {
        return PaintOptions.getFromTemplate(field);
    }

    /**
     * Lists drawing size, brush color, background color and brush size, then the required flag.
     * Colors are converted between the stored int form and JavaFX Color.
     */
    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate field, ILibraryFieldsGetter libraryFieldsGetter) {
        final PaintOptions paintOptions = PaintOptions.getFromTemplate(field);

        FieldPropertiesBuilder builder = new FieldPropertiesBuilder()
                .add("surface_width", Integer.class, paintOptions._width, v -> getPaintOptions(field).set_width(v).save(field))
                .add("surface_height", Integer.class, paintOptions._height, v -> getPaintOptions(field).set_height(v).save(field))
                .add("paint_color", Color.class, ColorUtils.colorFromInt(paintOptions._paintColor), v -> getPaintOptions(field).set_paintColor(ColorUtils.colorToInt(v)).save(field))
                .add("back_color", Color.class, ColorUtils.colorFromInt(paintOptions._backgroundColor), v -> getPaintOptions(field).set_backgroundColor(ColorUtils.colorToInt(v)).save(field))
                .add("brush_size", Integer.class, paintOptions._paintWidth, v -> getPaintOptions(field).set_paintWidth(v).save(field))
                .addRequired(field);

        return builder.build();
    }


    /**
     * Drawing settings serialized to JSON; the field initializers supply the defaults.
     */
    public static class PaintOptions implements Serializable {

        private static final long serialVersionUID = -460768365636834410L;
        public int _width = DEFAULT_SIGNATURE_WIDTH;
        public int _height = DEFAULT_SIGNATURE_HEIGHT;
        public int _paintColor = DEFAULT_PAINT_COLOR;
        public int _backgroundColor = DEFAULT_BACKGROUND_COLOR;
        public int _paintWidth = DEFAULT_PAINT_WIDTH;

        /**
         * Empty content gives all defaults. Gson keeps the initializer defaults for keys missing
         * from the JSON, because the class has a no-argument constructor.
         */
        public static PaintOptions getFromTemplate(FieldTemplate field){
            final String contentValue = field.getContents().get(0).getStringContent();
            if(StringUtils.isEmpty(contentValue)) return new PaintOptions();
            return new Gson().fromJson(contentValue, PaintOptions.class);
        }

        /**
         * Writes through getContent(), while getFromTemplate reads getContents().get(0).
         */
        public void save(FieldTemplate field){
            field.getContent().setStringContent(ModelUtils.gson.toJson(this));
        }

        public PaintOptions set_width(int _width) {
            this._width = _width;
            return this;
        }

        public PaintOptions set_height(int _height) {
            this._height = _height;
            return this;
        }

        public PaintOptions set_paintColor(int _paintColor) {
            this._paintColor = _paintColor;
            return this;
        }

        public PaintOptions set_backgroundColor(int _backgroundColor) {
            this._backgroundColor = _backgroundColor;
            return this;
        }

        public PaintOptions set_paintWidth(int _paintWidth) {
            this._paintWidth = _paintWidth;
            return this;
        }
    }
}
