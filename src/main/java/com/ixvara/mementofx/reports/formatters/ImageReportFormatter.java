/*
 * Turns an image field into a list of display image URLs for a list-typed report column. For table
 * reports it also asks for thumbnails sized from the column's image settings.
 */
package com.ixvara.mementofx.reports.formatters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.reports.ReportTemplateBase;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.reports.styles.ImageColumnProperties;

import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.definition.datatype.DRIDataType;

public class ImageReportFormatter implements IFieldReportFormatter {
    @Override
    public Object format(EntryField field, ReportTemplateBase reportTemplate) {
        // Fields whose controller is not an image controller give null instead of a list.
        if (!(field.getController() instanceof ImageFieldController)) {
            return null;
        }
        ImageFieldController ifc = (ImageFieldController) field.getController();
        String sizePattern = null;
        // The size is twice the larger image dimension of the column, or 96 when the column has no
        // image properties. "-c" is added unless the aspect ratio is kept. For example, width 80
        // and height 50 give "160", or "160-c" without aspect ratio. With no properties the
        // pattern is "96-c". Other template types pass a null pattern.
        if (reportTemplate instanceof TableReportTemplate) { //lets calc image size for thumbs
            ImageColumnProperties columnProperty = ((TableReportTemplate)reportTemplate).getColumnProperty(ImageColumnProperties.class, field.getTemplate(), false);
            if (columnProperty != null) {
                sizePattern = "" + (Math.max(columnProperty.getImageHeight(), columnProperty.getImageWidth()) * 2);
            }
            else {
                sizePattern = "96";
            }
            if (columnProperty == null || !columnProperty.isKeepAspectRatio()) {
                sizePattern += "-c";
            }
        }
        return ifc.getDisplayImageURLs(field, sizePattern);
    }

    @Override
    public DRIDataType getType() {
        return DataTypes.listType();
    }
}
