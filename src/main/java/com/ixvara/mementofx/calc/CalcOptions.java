/*
 * Holds a calculation field's settings (expression, result type, decimal scale, real-time flag and
 * library list) under short Gson names. Static helpers pick a display format and convert a double
 * result according to the result type. The setters return this for chaining, and setExpression
 * also recomputes realTime. fromTemplate reads the options through the template's controller,
 * which must be a ScriptFieldControllerBase.
 */
package com.ixvara.mementofx.calc;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class CalcOptions {
    /**
     * Result type codes stored under "res"; every code except STRING counts as a numeric result.
     */
    public static final int RESULT_TYPE_REAL = 0;
    public static final int RESULT_TYPE_INT = 1;
    public static final int RESULT_TYPE_DATE = 2;
    public static final int RESULT_TYPE_DATE_TIME = 3;
    public static final int RESULT_TYPE_STRING = 4;

    @SerializedName("expr")
    private String expression;
    @SerializedName("res")
    private int resultType;
    @SerializedName("s")
    private int realScale = 5; // real result scale
    @SerializedName("real_time")
    private boolean realTime;
    @SerializedName("libs")
    private List<String> libs = new ArrayList<>();

    /**
     * REAL rounds half-up to realScale fraction digits, so with scale 0 the value 2.5 shows as 3.
     * INT uses the integer format, and the two date types use the default DateFormat instances.
     */
    public static Format createDoubleResultFormat(int formatType, int realScale, FieldTemplate template) {
        switch (formatType) {
            case RESULT_TYPE_REAL:
                NumberFormat realFormat = NumberFormat.getNumberInstance();
                realFormat.setRoundingMode(RoundingMode.HALF_UP);
                realFormat.setMaximumFractionDigits(realScale);
                return realFormat;
            case RESULT_TYPE_INT:
                NumberFormat intFormat = NumberFormat.getIntegerInstance();
                return intFormat;
            case RESULT_TYPE_DATE:
                return DateFormat.getDateInstance();
            case RESULT_TYPE_DATE_TIME:
                return DateFormat.getDateTimeInstance();
            case RESULT_TYPE_STRING:
                // A STRING type still gets a plain number format here.
                return NumberFormat.getNumberInstance();
        }

        // Any code outside the five constants ends up here and throws.
        throw new RuntimeException("Unknown format type " + formatType);
    }

    /**
     * INT truncates toward zero (2.9 gives 2, -2.9 gives -2). The date types read the value as
     * seconds and return milliseconds for DateFormat, so 86400.0 gives 86400000. Other types
     * return the value unchanged.
     */
    public static Object customizeResultDouble(Double value, int formatType) {
        switch (formatType) {
            case RESULT_TYPE_INT:
                return value.intValue();

            case RESULT_TYPE_DATE:
            case RESULT_TYPE_DATE_TIME:
                return value.longValue() * 1000;
        }
        return value;
    }

    private void checkHaveRealTimeFunction() {
        // True when the expression calls now( or relativeTimeStr(, whose results depend on the
        // current time. This is derived only in setExpression, so options filled in by Gson keep
        // their stored real_time value.
        realTime = expression != null
                    && (expression.contains("now(")
                    || expression.contains("relativeTimeStr("));
    }

    public String getExpression() {
        return expression;
    }

    public int getResultType() {
        return resultType;
    }

    public int getRealScale() {
        return realScale;
    }

    public boolean isRealTime() {
        return realTime;
    }

    public boolean isNumericResult() {
        // The date types count as numeric too, so their results are parsed as numbers during
        // evaluation.
        return resultType != CalcOptions.RESULT_TYPE_STRING;
    }

    public boolean isDateResult() {
        return resultType == RESULT_TYPE_DATE || resultType == RESULT_TYPE_DATE_TIME;
    }

    public List<String> getLibs() {
        return libs;
    }

    public static CalcOptions fromTemplate(FieldTemplate t) {
        // The cast throws ClassCastException when the template's controller is not a
        // ScriptFieldControllerBase.
        return ((ScriptFieldControllerBase)t.getController()).getCalcOptions(t);
    }

    public CalcOptions setExpression(String expression) {
        this.expression = expression;
        checkHaveRealTimeFunction();
        return this;
    }

    public CalcOptions setResultType(int resultType) {
        this.resultType = resultType;
        return this;
    }

    public CalcOptions setRealScale(int realScale) {
        this.realScale = realScale;
        return this;
    }

    public CalcOptions setLibs(List<String> libs) {
        // Keeps the list reference as passed, without copying it.
        this.libs = libs;
        return this;
    }
}
