/*
 * Contract for turning one entry field into its CSV cell text, with formatter options typed by T
 * through IFormatted.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFormatted;
import com.ixvara.mementofx.db.models.EntryField;

public interface IFieldExporter<T extends IFieldFormatter.IFieldFormatterOptions> extends IFormatted<T> {
    public String format(EntryField field, T options);
}
