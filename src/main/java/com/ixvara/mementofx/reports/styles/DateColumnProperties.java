/*
 * Adds an optional date format pattern to the text column style. The pattern is stored under
 * date_format and edited through a drop-down of the formats offered by DateBaseFieldController.
 */
package com.ixvara.mementofx.reports.styles;

import com.ixvara.mementofx.fields.DateBaseFieldController;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.utils.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONObject;

import static com.ixvara.resources.CommonStrings.getString;

public class DateColumnProperties extends TextColumnProperties {

    private String format;

    @Override
    public JSONObject toJson() {
        return super.toJson()
                .put("date_format", format);
    }

    @Override
    protected void parseJson(JSONObject json) {
        super.parseJson(json);
        // optString gives an empty string when the key is absent. A null format is dropped by put
        // in toJson, so it comes back empty rather than null.
        format = json.optString("date_format");
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public List<PropertySheet.Item> createPropertySheetItems() {
        List<PropertySheet.Item> items = super.createPropertySheetItems();
        ObservableList<String> formats = FXCollections.observableArrayList(DateBaseFieldController.getAvailableDateFormats());
        // The empty entry at the top stands for the default format.
        formats.add(0, StringUtils.EMPTY);
        // A null format shows as the empty choice, and a picked value is trimmed to null, so
        // picking the empty entry clears the format. Each choice is labelled with today's date in
        // that pattern; the empty one is labelled with today's date in the default locale format
        // plus the localized default label.
        items.add(0, new SingleChoiceFieldPropertyItem<>("dateFormat", String.class, StringUtils.stripToEmpty(format),
                f -> this.format = StringUtils.trimToNull(f),
                formats,
                TextUtils.creteStringConverter(s ->
                        StringUtils.isNotEmpty(s) ? new SimpleDateFormat(s).format(new Date()) :
                            DateFormat.getDateInstance().format(new Date()) + " - " + getString("field.choice.default"))));
        return items;
    }

}
