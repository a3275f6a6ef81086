/*
 * Adds barcode settings to a text column style: a flag for showing the value as a barcode, and the
 * barcode height. toJson, parseJson and createPropertySheetItems each run the TextColumnProperties
 * version first and then add these two fields, so both the JSON and the editor carry the text
 * settings as well as the barcode ones.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.utils.BeanUtils;

import java.util.List;

import net.sf.dynamicreports.report.constant.HorizontalImageAlignment;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

import static com.ixvara.resources.CommonStrings.getString;

public class BarcodeColumnProperties extends TextColumnProperties {

    private boolean displayBarcode;
    private int barcodeHeight = 40;

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put("display_barcode", displayBarcode)
                .put("barcode_height", barcodeHeight);
    }

    @Override
    protected void parseJson(JSONObject json) {
        super.parseJson(json);
        // Missing keys fall back to the same defaults as the field initializers, so JSON without
        // barcode keys yields no barcode at height 40.
        displayBarcode = json.optBoolean("display_barcode", false);
        barcodeHeight = json.optInt("barcode_height", 40);
    }

    @Override
    public List<PropertySheet.Item> createPropertySheetItems() {
        List<PropertySheet.Item> items = super.createPropertySheetItems();
        // Inserting at indexes 0 and 1 places the barcode flag and then the height ahead of every
        // inherited item.
        items.add(0, BeanUtils.createBeanProperty(this, "displayBarcode", getString("report.property.displayBarcode")));
        items.add(1, BeanUtils.createBeanProperty(this, "barcodeHeight", getString("report.property.barcodeHeight")));
        return items;
    }

    public boolean isDisplayBarcode() {
        return displayBarcode;
    }

    public void setDisplayBarcode(boolean displayBarcode) {
        this.displayBarcode = displayBarcode;
    }


    public int getBarcodeHeight() {
        return barcodeHeight;
    }

    public void setBarcodeHeight(int barcodeHeight) {
        this.barcodeHeight = barcodeHeight;
    }

    /**
     * Maps the text alignment onto an image alignment: LEFT gives LEFT, RIGHT gives RIGHT, and any
     * other value, including null, gives CENTER.
     */
    public HorizontalImageAlignment getHorizontalBarcodeAlignment(){
        return getHorizontalCellAlignment() == HorizontalTextAlignment.LEFT ? HorizontalImageAlignment.LEFT :
                (getHorizontalCellAlignment() == HorizontalTextAlignment.RIGHT ? HorizontalImageAlignment.RIGHT : HorizontalImageAlignment.CENTER );
    }
}
