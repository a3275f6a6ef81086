/*
 * Exports a file field as a comma-joined list of per-file values produced by the field's files
 * controller. Its formatter, FileFieldFormatter, lets the user pick whether and where files are
 * exported, but format itself does not read those options.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.FileFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.util.stream.Collectors;

public class FileFieldExporter implements IFieldExporter<FileFieldFormatter.FileFieldFormatterOptions> {

    @Override
    public String format(EntryField field, FileFieldFormatter.FileFieldFormatterOptions options) {
        FilesFieldControllerBase controller = (FilesFieldControllerBase)field.getController();

        // Each URI becomes one value from getCloudExportValue; the separator is a fixed comma
        // rather than a configurable divider, and a field with no URIs gives an empty string.
        return controller.getListURI(field)
                .stream()
                .map(uri -> {
                    return controller.getCloudExportValue(field, uri);
                })
                .collect(Collectors.joining(","));
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new FileFieldFormatter();
    }
}
