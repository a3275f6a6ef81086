/*
 * Style settings for an image column: horizontal alignment, image width and height, a maximum
 * image count and an aspect-ratio flag, on top of the inherited background color. It extends
 * ColumnPropertiesBase directly rather than the text style, so it has no font or text alignment.
 * toJson, parseJson and createPropertySheetItems call the base version first and then handle these
 * five fields.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.utils.BeanUtils;

import java.util.List;

import net.sf.dynamicreports.report.constant.HorizontalImageAlignment;

import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

import static com.ixvara.resources.CommonStrings.getString;

public class ImageColumnProperties extends ColumnPropertiesBase {

    /**
     * These initial values match the fallbacks that parseJson uses for absent keys, except the
     * alignment, which has no fallback.
     */
    private HorizontalImageAlignment horizontalCellAlignment = HorizontalImageAlignment.CENTER;
    private int imageWidth = 64;
    private int imageHeight = 64;
    private int maxImages = 5;
    private boolean keepAspectRatio = false;

    public HorizontalImageAlignment getHorizontalCellAlignment() {
        return horizontalCellAlignment;
    }

    public void setHorizontalCellAlignment(HorizontalImageAlignment horizontalCellAlignment) {
        this.horizontalCellAlignment = horizontalCellAlignment;
    }


    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public int getMaxImages() {
        return maxImages;
    }

    public void setMaxImages(int maxImages) {
        this.maxImages = maxImages;
    }


    @Override
    public JSONObject toJson() {
        // The alignment is stored by enum name under the same horizontal_alignment key the text
        // style uses, but here it holds a HorizontalImageAlignment name.
        return super.toJson()
                .put("keep_aspect_ratio", keepAspectRatio)
                .put("max_images", maxImages)
                .put("image_width", imageWidth)
                .put("image_height", imageHeight)
                .put("horizontal_alignment", horizontalCellAlignment.name());
    }

    @Override
    protected void parseJson(JSONObject json) {
        super.parseJson(json);
        // Alignment is required. getString throws when the key is missing, and valueOf throws
        // IllegalArgumentException for a name that is not a HorizontalImageAlignment constant.
        horizontalCellAlignment = HorizontalImageAlignment.valueOf(json.getString("horizontal_alignment"));
        // The numeric and boolean keys are optional, falling back to 64 by 64, five images and no
        // aspect ratio.
        imageWidth = json.optInt("image_width", 64);
        imageHeight = json.optInt("image_height", 64);
        maxImages = json.optInt("max_images", 5);
        keepAspectRatio = json.optBoolean("keep_aspect_ratio", false);
    }

    @Override
    public List<PropertySheet.Item> createPropertySheetItems() {
        List<PropertySheet.Item> items = super.createPropertySheetItems();
        // These items are appended after the background color item, in the order they are listed
        // here.
        items.add(BeanUtils.createBeanProperty(this, "horizontalCellAlignment", getString("report.property.horizontalAlignment")));
        items.add(BeanUtils.createBeanProperty(this, "imageWidth", getString("report.property.image.width")));
        items.add(BeanUtils.createBeanProperty(this, "imageHeight", getString("report.property.image.height")));
        items.add(BeanUtils.createBeanProperty(this, "maxImages", getString("report.property.image.max_images")));
        items.add(BeanUtils.createBeanProperty(this, "keepAspectRatio", getString("report.property.image.keep_aspect_ratio")));
        return items;
    }
}
