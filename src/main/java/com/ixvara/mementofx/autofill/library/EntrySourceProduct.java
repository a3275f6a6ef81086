/*
 * Adapts a database Entry into an autofill SourceProduct whose id is the entry UUID. create copies
 * the title, hint and thumbnail URI up front and keeps the entry, which appendFields later reads,
 * so a product must come from create before appendFields is called.
 */
package com.ixvara.mementofx.autofill.library;

import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;

import java.util.Set;

public class EntrySourceProduct extends SourceProduct {

    private Entry entry;

    private String description;

    private String title;

    private String thumbURL;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getHint() {
        return description;
    }

    @Override
    public String getImageURL() {
        return thumbURL;
    }

    public static EntrySourceProduct create(Entry entry) {
        EntrySourceProduct result = new EntrySourceProduct();
        result.setId(entry.getUUID());
        result.entry = entry;

        result.title = entry.getTitle();
        result.description = entry.getHint();
        result.thumbURL = entry.getThumbURI();

        return result;
    }

    /**
     * Stores one value per entry field, keyed by its template UUID: templates in the given set get
     * the raw string value, the rest go through the controller's inner exporter, and fields whose
     * controller has no exporter get no value at all.
     */
    public void appendFields(Set<String> toStringTemplates) {
        for (EntryField ef : entry.getFields()) {
            if (toStringTemplates.contains(ef.getTemplate().getUuid())) {
                addValue(ef.getTemplate().getUuid(), ef.getStringValue());
            } else {
                IFieldExporter fieldExporter = ef.getController().getInnerExporter();
                if (fieldExporter != null) {
                    IFieldFormatter fieldFormatter = fieldExporter.getFieldFormatter();
                    // Empty fields are stored as null rather than formatted, and a missing
                    // formatter means null options are passed to format.
                    addValue(ef.getTemplate().getUuid(), ef.isEmptyValue() ? null : fieldExporter.format(ef,
                            fieldFormatter != null ? fieldFormatter.getDefaultFormatterOptions() : null));
                }
            }
        }
    }
}
