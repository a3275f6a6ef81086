/*
 * Builds the date and time format pickers for CSV date columns and supplies their default
 * patterns. Each picker writes a fresh DateFieldFormatterOptions into the shared property, copying
 * the other pattern from the current value so the two choices stay paired. DateFieldExporter later
 * joins the two patterns with a space to build a DateTimeFormatter.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;
import com.ixvara.resources.CommonStrings;

import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class DateFieldFormatter implements IFieldFormatter<DateFieldFormatter.DateFieldFormatterOptions> {
    /**
     * Date patterns offered in the picker; each must be valid for DateTimeFormatter.ofPattern,
     * since the exporter passes the choice to it directly. The default "dd.MM.yyyy" is in this
     * list.
     */
    private ObservableList<String> dateFormats = FXCollections.observableArrayList(
            "dd-MM-yyyy",
            "MM-dd-yyyy",
            "yyyy-MM-dd",
            "dd/MM/yyyy",
            "MM/dd/yyyy",
            "yyyy/MM/dd",
            "dd.MM.yyyy",
            "MM.dd.yyyy",
            "yyyyMMdd");

    /**
     * Time patterns offered; the default "HH:mm" is the first.
     */
    private ObservableList<String> timeFormats = FXCollections.observableArrayList(
            "HH:mm",
            "HH:mm:ss");

    /**
     * Set by the caller; DateFieldExporter always turns the date picker on and sets the time
     * picker from its own flag.
     */
    private boolean includeTimeFormat;
    private boolean includeDateFormat;

    public DateFieldFormatter(boolean includeDateFormat, boolean includeTimeFormat) {
        this.includeTimeFormat = includeTimeFormat;
        this.includeDateFormat = includeDateFormat;
    }

    @Override
    public Node createFormatterOptionsNode(SimpleObjectProperty<DateFieldFormatterOptions> options, CSVDialogControllerBase controller) {
        HBox hbox = new HBox(5);

        hbox.setAlignment(Pos.CENTER_LEFT);

        if (includeDateFormat) {
            ChoiceBox<String> dateFormatsChoice = new ChoiceBox<>(dateFormats);
            dateFormatsChoice.getSelectionModel().select(options.get().format);
            dateFormatsChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                // A cleared selection sets the whole property to null rather than keeping the time
                // pattern, so readers of options.get() must handle null.
                options.set(newValue != null ? new DateFieldFormatterOptions(newValue, options.get().timeFormat) : null);
            });
            hbox.getChildren().addAll(new Label(CommonStrings.getString("parser.date_format")), dateFormatsChoice);
        }

        if (includeTimeFormat) {
            ChoiceBox<String> timeFormatsChoice = new ChoiceBox<>(timeFormats);
            timeFormatsChoice.getSelectionModel().select(options.get().timeFormat);
            timeFormatsChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                // Mirrors the date listener: it keeps the current date pattern and swaps in the
                // new time pattern.
                options.set(newValue != null ? new DateFieldFormatterOptions(options.get().format, newValue) : null);
            });
            hbox.getChildren().addAll(new Label(CommonStrings.getString("parser.time_format")), timeFormatsChoice);
        }
        return hbox;
    }

    @Override
    public DateFieldFormatterOptions getDefaultFormatterOptions() {
        // Default patterns used when no earlier options exist; combined they give "dd.MM.yyyy
        // HH:mm".
        return new DateFieldFormatterOptions("dd.MM.yyyy", "HH:mm");
    }



    /**
     * Holds both patterns; timeFormat is kept even when the time picker is hidden, and the
     * exporter reads it only when its own includeTime is set.
     */
    public static class DateFieldFormatterOptions implements IFieldFormatterOptions {
        public String format;
        public String timeFormat;

        public DateFieldFormatterOptions(String format, String timeFormat) {
            this.format = format;
            this.timeFormat = timeFormat;
        }
    }
}
