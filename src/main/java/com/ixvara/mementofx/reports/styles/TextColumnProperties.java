/*
 * Style settings for a text column: width, horizontal and vertical alignment, cell font and an
 * optional font color, on top of the inherited background color. toJson writes these fields after
 * the base entries, parseJson reads them back, and createPropertySheetItems exposes them as bean
 * properties for editing. The barcode, color and date column styles extend all three methods by
 * calling these versions first.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.JsonUtils;

import java.util.List;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.VerticalTextAlignment;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

import static com.ixvara.resources.CommonStrings.getString;

public class TextColumnProperties extends ColumnPropertiesBase {

    /**
     * Defaults are width 10, left and top alignment, 12-point normal Roboto, and no font color.
     */
    private int width = 10;
    private HorizontalTextAlignment horizontalCellAlignment = HorizontalTextAlignment.LEFT;
    private VerticalTextAlignment verticalCellAlignment = VerticalTextAlignment.TOP;

    private Font cellFont = Font.font("Roboto", FontWeight.NORMAL, 12);
    /**
     * Null means no font color is set; toJson then drops the key, as put removes null values.
     */
    private Color cellFontColor = null;

    /**
     * Kept public and argument-free so ColumnPropertiesBase.fromJson can create it through
     * newInstance.
     */
    public TextColumnProperties(){}

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public HorizontalTextAlignment getHorizontalCellAlignment() {
        return horizontalCellAlignment;
    }

    public void setHorizontalCellAlignment(HorizontalTextAlignment horizontalCellAlignment) {
        this.horizontalCellAlignment = horizontalCellAlignment;
    }

    public Font getCellFont() {
        return cellFont;
    }

    public void setCellFont(Font cellFont) {
        this.cellFont = cellFont;
    }

    public Color getCellFontColor() {
        return cellFontColor;
    }

    public void setCellFontColor(Color cellFontColor) {
        this.cellFontColor = cellFontColor;
    }

    public VerticalTextAlignment getVerticalCellAlignment() {
        return verticalCellAlignment;
    }

    public void setVerticalCellAlignment(VerticalTextAlignment verticalCellAlignment) {
        this.verticalCellAlignment = verticalCellAlignment;
    }

    @Override
    public JSONObject toJson() {
        // Alignments are written by enum name and the font as a nested object from JsonUtils,
        // which jsonToFont reads back in parseJson.
        return super.toJson()
                .put("width", getWidth())
                .put("horizontal_alignment", horizontalCellAlignment.name())
                .put("vertical_alignment", verticalCellAlignment.name())
                .put("cell_font", JsonUtils.fontToJson(cellFont))
                .put("cell_font_color", cellFontColor != null ? ColorUtils.colorToInt(cellFontColor) : null);
    }

    @Override
    protected void parseJson(JSONObject json) {
        super.parseJson(json);
        // Only width has a fallback. The two alignment keys and cell_font are required, so
        // getString or getJSONObject throws when one is missing. valueOf throws for a name that is
        // not a constant of its enum.
        width = json.optInt("width", 10);
        horizontalCellAlignment = HorizontalTextAlignment.valueOf(json.getString("horizontal_alignment"));
        verticalCellAlignment = VerticalTextAlignment.valueOf(json.getString("vertical_alignment"));
        cellFont = JsonUtils.jsonToFont(json.getJSONObject("cell_font"));
        // As with the background color, key presence decides, matching how toJson drops a null
        // color.
        cellFontColor = json.keySet().contains("cell_font_color") ? ColorUtils.colorFromInt(json.getInt("cell_font_color")) : null;
    }

    @Override
    public List<PropertySheet.Item> createPropertySheetItems() {
        List<PropertySheet.Item> items = super.createPropertySheetItems();
        // These items follow the background color item in the order width, font, font color,
        // horizontal alignment, vertical alignment. The barcode and date styles insert their items
        // at the front of this list, and the color style appends its items at the end.
        items.add(BeanUtils.createBeanProperty(this, "width", getString("report.property.column.width")));
        items.add(BeanUtils.createBeanProperty(this, "cellFont", getString("report.property.font")));
        items.add(BeanUtils.createBeanProperty(this, "cellFontColor", getString("report.property.color")));
        items.add(BeanUtils.createBeanProperty(this, "horizontalCellAlignment", getString("report.property.horizontalAlignment")));
        items.add(BeanUtils.createBeanProperty(this, "verticalCellAlignment", getString("report.property.verticalAlignment")));
        return items;
    }
}
