/*
 * Accumulates a table in the cols/rows JSON layout that Google Charts reads: columns carry a label
 * and type, and each row carries cells with a value v and an optional formatted text f. Columns
 * must be added before rows, because addRow reads each column's type by position to pick how a
 * cell is written. Date, datetime and timeofday cells go through a per-type writer, and other
 * cells are stored as given. toString emits the whole table, and one extra user object can travel
 * with it to the renderers.
 */
package com.ixvara.mementofx.charts.google;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartDataTable {

    public interface IGoogleChartDataTypeOwner {
        ChartDataType getChartDataType();
    }

    public interface IGoogleChartDataFormatter {
        String format(Object value);
    }

    public interface IGoogleChartDataWriter {
        Object toGoogleDataType(Object value);
    }

    /**
     * Constant names are written verbatim as the column type, and addRow maps them back with
     * valueOf, so renaming a constant changes both the JSON and that lookup.
     */
    public enum ChartDataType {
        string,
        number,
        date(new DateGoogleChartDataWriter()),
        datetime(new DateTimeGoogleChartDataWriter()),
        timeofday(new TimeGoogleChartDataWriter());

        /**
         * Null for string and number, which tells addRow to store values unchanged.
         */
        IGoogleChartDataWriter _dataWriter;

        ChartDataType(){}

        ChartDataType(IGoogleChartDataWriter dataWriter) {
            this._dataWriter = dataWriter;
        }

        IGoogleChartDataWriter getDataWriter(){
            return this._dataWriter;
        }
    }

    private JSONArray _cols = new JSONArray();

    private JSONArray _rows = new JSONArray();

    /**
     * Keyed by column index and looked up per cell, so a formatter set after some rows were added
     * affects only later rows.
     */
    private final Map<Integer, IGoogleChartDataFormatter > _formatters = new HashMap<>();

    private Object _customUserData;

    public void addCol(String title, ChartDataType type){
        try {
            JSONObject col = new JSONObject();
            col.put("label", title);
            col.put("type", type.name());
            _cols.put(col);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getColTitle(int index) throws JSONException {
        return _cols.getJSONObject(index).getString("label");
    }

    /**
     * Values match columns by position; passing more values than there are columns makes
     * getJSONObject throw, and that exception is rethrown unchecked.
     */
    public void addRow(Object... objects){
        try {
            JSONObject row = new JSONObject();
            JSONArray rowArray = new JSONArray();

            for (int i = 0; i < objects.length; i++) {
                JSONObject val = new JSONObject();
                String type = _cols.getJSONObject(i).getString("type");

                IGoogleChartDataWriter dataWriter = ChartDataType.valueOf(type).getDataWriter();

                Object value = objects[i];
                if(dataWriter != null){
                    val.put("v", dataWriter.toGoogleDataType(value));
                } else {
                    // JSON numbers cannot hold non-finite doubles, so they become strings;
                    // negative infinity also becomes infinity.
                    if(value instanceof Double){
                        if(Double.isInfinite((Double)value)){
                            val.put("v", "infinity");
                        } else if(Double.isNaN((Double)value)){
                            val.put("v", "NaN");
                        } else {
                            val.put("v", value);
                        }
                    } else {
                        val.put("v", value);
                    }
                }

                // The formatter gets the original value, not the writer's converted one, and a
                // null result leaves the cell without f.
                IGoogleChartDataFormatter formatter = _formatters.get(i);
                if(formatter != null){
                    String fValue = formatter.format(value);
                    if(fValue != null){
                        val.put("f", fValue);
                    }
                }

                rowArray.put(val);
            }
            row.put("c", rowArray);

            _rows.put(row);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public void setFormatter(int colIndex, IGoogleChartDataFormatter formatter){
        _formatters.put(colIndex, formatter);
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("cols", _cols);
            json.put("rows", _rows);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return json.toString();
    }

    public Object getCustomUserData() {
        return _customUserData;
    }

    public void setCustomUserData(Object customUserData) {
        this._customUserData = customUserData;
    }

    /**
     * Months come from Calendar and are zero-based, so a date in March yields Date(year,2,day);
     * non-Date values, including null, pass through unchanged.
     */
    private static class DateGoogleChartDataWriter implements IGoogleChartDataWriter {
        @Override
        public Object toGoogleDataType(Object value) {
            if(value == null || !(value instanceof Date)){
                return value;
            }

            // Fields are read in the default time zone.
            Calendar cal = DateUtils.toCalendar((Date)value);
            return "Date("+cal.get(Calendar.YEAR)+","+cal.get(Calendar.MONTH)+","+ cal.get(Calendar.DAY_OF_MONTH) +")";
        }
    }

    /**
     * Same form as the date writer plus hour of day and minute; seconds are dropped, so 14:05:59
     * ends in ",14,5)".
     */
    private static class DateTimeGoogleChartDataWriter implements IGoogleChartDataWriter {
        @Override
        public Object toGoogleDataType(Object value) {
            if(value == null || !(value instanceof Date)){
                return value;
            }

            Calendar cal = DateUtils.toCalendar((Date)value);
            return "Date("+cal.get(Calendar.YEAR)+","+cal.get(Calendar.MONTH)+","+ cal.get(Calendar.DAY_OF_MONTH) +
                    ","+cal.get(Calendar.HOUR_OF_DAY)+","+cal.get(Calendar.MINUTE) +")";
        }
    }

    /**
     * Treats the Integer as seconds since midnight and returns [hours, minutes, 0, 0]; for 3725,
     * hours is 3725/3600 = 1 and minutes is 3725/60 - 60 = 2, giving [1,2,0,0].
     */
    private static class TimeGoogleChartDataWriter implements IGoogleChartDataWriter {
        @Override
        public Object toGoogleDataType(Object value) {
            if(value == null || !(value instanceof Integer)){
                return value;
            }

            JSONArray array = new JSONArray();
            int numberSecond = (int)value;
            int hours = numberSecond / 3600;
            array.put(hours);
            array.put((numberSecond / 60) - hours * 60);
            array.put(0);
            array.put(0);
            return array;
        }
    }
}
