/*
 * Pairs an Apache Commons CSV format with a title key, and keeps one shared observable list of
 * presets for selection in the UI, where toString supplies the displayed text.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.resources.CommonStrings;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.csv.CSVFormat;

public class CSVFormatPreset {

    private CSVFormat format;
    private String title;

    public CSVFormatPreset(CSVFormat format, String title) {
        this.format = format;
        this.title = title;
    }

    @Override
    public String toString() {
        // The title is a key, so the name shown comes from CommonStrings rather than from the raw
        // string.
        return CommonStrings.getString(title);
    }

    public CSVFormat getFormat() {
        return format;
    }

    /**
     * The last preset carries a null format, so callers of getFormat must handle that entry
     * separately from the fixed presets.
     */
    public static ObservableList<CSVFormatPreset> list = FXCollections.<CSVFormatPreset>observableArrayList(
            new CSVFormatPreset(CSVFormat.DEFAULT, "csv.preset.Default"),
            new CSVFormatPreset(CSVFormat.EXCEL, "csv.preset.Excel"),
            new CSVFormatPreset(CSVFormat.EXCEL.withDelimiter(';'), "csv.preset.ExcelEU"),
            new CSVFormatPreset(CSVFormat.MYSQL, "csv.preset.MySQL"),
            new CSVFormatPreset(CSVFormat.TDF, "csv.preset.TDF"),
            new CSVFormatPreset(null, "custom"));

}
