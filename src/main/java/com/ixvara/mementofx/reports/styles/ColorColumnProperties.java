/*
 * Extends the text column style with settings for a color swatch: its width and height, and
 * whether the RGB value is displayed. toJson, parseJson and createPropertySheetItems each run the
 * TextColumnProperties step first and then handle these three fields.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.utils.BeanUtils;

import java.util.List;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

import static com.ixvara.resources.CommonStrings.getString;

public class ColorColumnProperties extends TextColumnProperties {

    private int colorWidth = 16;
    private int colorHeight = 16;
    private boolean displayColorRGB = true;

    public int getColorWidth() {
        return colorWidth;
    }

    public void setColorWidth(int colorWidth) {
        this.colorWidth = colorWidth;
    }

    public int getColorHeight() {
        return colorHeight;
    }

    public void setColorHeight(int colorHeight) {
        this.colorHeight = colorHeight;
    }


    public boolean isDisplayColorRGB() {
        return displayColorRGB;
    }

    public void setDisplayColorRGB(boolean displayColorRGB) {
        this.displayColorRGB = displayColorRGB;
    }

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put("display_rgb", displayColorRGB)
                .put("color_width", colorWidth)
                .put("color_height", colorHeight);
    }

    @Override
    protected void parseJson(JSONObject json) {
        super.parseJson(json);
        // Absent keys fall back to the initializer defaults, a 16 by 16 swatch with RGB display
        // on, so JSON lacking these keys gives the same values as a new instance.
        colorWidth = json.optInt("color_width", 16);
        colorHeight = json.optInt("color_height", 16);
        displayColorRGB = json.optBoolean("display_rgb", true);
    }

    @Override
    public List<PropertySheet.Item> createPropertySheetItems() {
        List<PropertySheet.Item> items = super.createPropertySheetItems();
        // These items are appended after all inherited items, so they come last in the sheet, in
        // the order RGB flag, width, height.
        items.add(BeanUtils.createBeanProperty(this, "displayColorRGB", getString("report.property.color.display_rgb")));
        items.add(BeanUtils.createBeanProperty(this, "colorWidth", getString("report.property.color.width")));
        items.add(BeanUtils.createBeanProperty(this, "colorHeight", getString("report.property.color.height")));

        return items;
    }

}
