/*
 * Keeps a color as a packed integer in the entry's int content, where null means no color. It
 * renders that integer as hex text with a swatch, as a color picker, as a table column, and parses
 * it from imported text. Every editor shows Color.TRANSPARENT when the field is empty, and every
 * save path turns TRANSPARENT back into null. A fully transparent color a user picks is therefore
 * stored as empty.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.ui.table.ColorTableCell;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public class ColorFieldController extends FieldControllerBase implements IColoredField, IImportedField {

    private String getColorString(int color){
        // The mask keeps only the low 24 RGB bits and drops alpha, then prints six uppercase hex
        // digits: 0xFF00FF80 becomes 0x00FF80 and then "#00FF80".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    @Override
    public String getCode() {
        return "ft_color";
    }

    @Override
    public String getStringValue(EntryField field) {
        // A null int content yields a null string instead of formatting, so empty fields show no
        // text.
        return field.getContent().getIntContent()!=null ? getColorString(field.getContent().getIntContent()) : null;
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Only null counts as empty; 0 is black and is a real value.
        return field.getContent().getIntContent()==null;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // The label and the swatch read the same int content, so both get null when the field is
        // empty.
        Label colorTitleLabel = new Label(getStringValue(field));
        colorTitleLabel.setTextAlignment(TextAlignment.JUSTIFY);
        colorTitleLabel.setStyle("-fx-font-size:14;");

        Rectangle colorRect = new Rectangle();
        colorRect.setFill(getColorValue(field));
        colorRect.setWidth(16);
        colorRect.setHeight(16);

        HBox hBox = new HBox(5, colorRect, colorTitleLabel);
        hBox.setAlignment(Pos.CENTER_LEFT);
        return hBox;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Color color = getColorValue(field);
        // The picker always gets a non-null value; TRANSPARENT marks "no color" so that
        // saveCardEdit can map it back to null.
        ColorPicker colorPicker = new ColorPicker(color!=null ? color : Color.TRANSPARENT);
        setEditWidth(field, colorPicker);
        return colorPicker;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        Color color = ((ColorPicker) node).getValue();
        // TRANSPARENT is written as null, so opening and saving an empty field leaves it empty.
        field.getContent().setIntContent(color.equals(Color.TRANSPARENT)
                                        ? null : ColorUtils.colorToInt(color));
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        ColorPicker colorPicker = (ColorPicker) node;
        // The property stays true while the picker holds any value other than TRANSPARENT, that
        // is, once a color has been chosen.
        property.bind(Bindings.notEqual(Color.TRANSPARENT, colorPicker.valueProperty()));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        ColorPicker colorPicker = (ColorPicker) node;
        // Every value change reports the same field to the listener; the new value is not passed
        // on and must be read from the node.
        colorPicker.valueProperty().addListener((observable, oldValue, newValue) -> { listener.call(field); });
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        FieldPropertiesBuilder propertiesBuilder = new FieldPropertiesBuilder()
                                                    .addHint(template)
                                                    .addRequired(template)
                                                    .addUnique(template)
                                                    .addReadonly(template);
        return propertiesBuilder.build();
    }

    public Color getColorValue(EntryField field) {
        return isEmptyValue(field) ? null : ColorUtils.colorFromInt(field.getContent().getIntContent());
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }

    @Override
    public String getTitle() {
        return "field.choice.color";
    }

    @Override
    public Integer getColor(EntryField field) {
        // Returns the raw integer with its alpha bits intact, unlike getColorString, and null when
        // empty.
        return field.getContent().getIntContent();
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // Only strings are applied, parsed by Color.web (for example "#FF0000" or "red"); values
        // of any other type leave the picker unchanged.
        if (value instanceof String) {
            ((ColorPicker) node).setValue(Color.web(value.toString()));
        }
    }

    @Override
    public IFieldParser getFieldParser() {
        return (field, value, options) -> {
            try {
                // Null or "" clears the field; any other text goes through Color.web, and any
                // exception it throws is wrapped in FieldParseException.
                if (StringUtils.isEmpty(value)){
                    field.getContent().setIntContent(null);
                } else {
                    field.getContent().setIntContent(ColorUtils.colorToInt(Color.web(value)));
                }
            } catch (Exception e) {
                throw new IFieldParser.FieldParseException(e);
            }
        };
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Color> column = new FieldTableColumn<>(field);
        column.setCellFactory(param -> new ColorTableCell<>());
        // Each row looks up its own field by the template's UUID and shows the resulting Color, or
        // null when empty.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(getColorValue(param.getValue().getField(field.getUuid()))));
        // An edit commit follows the same rule as saveCardEdit: TRANSPARENT is stored as null, and
        // any other color as its packed integer.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (val, inst) ->
                inst.getContent().setIntContent(val.equals(Color.TRANSPARENT) ? null : ColorUtils.colorToInt(val))));
        return column;
    }
}
