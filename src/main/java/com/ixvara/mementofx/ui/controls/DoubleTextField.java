/*
 * A validated text field for decimal numbers that reads and writes its text through the supplied
 * NumberFormat. While typing it accepts empty text or a lone minus, and it reports those as null.
 */
package com.ixvara.mementofx.ui.controls;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import org.apache.commons.lang3.StringUtils;

public class DoubleTextField extends ValidatedTextField implements INumericTextField {
    private NumberFormat format;

    public DoubleTextField(Number number, NumberFormat format){
        super(number != null ? format.format(number) : "");
        this.format = format;
    }

    public void setNumberValue(Number number) {
        setText(format.format(number));
    }

    @Override
    protected boolean isAccessible(String text) {
        // Empty text and a single minus sign pass, so partial input is accepted.
        return (text.isEmpty() || (text.length() == 1 && text.charAt(0) == '-') || isDouble(text));
    }

    public Double getDoubleValue() {
        if (StringUtils.isEmpty(getText()))
            return null;
        try {
            // Text such as "-" passes validation but fails to parse here, so it yields null.
            return format.parse(getText()).doubleValue();
        } catch (ParseException e) {
        }
        return null;
    }

    private boolean isDouble(String text) {
        ParsePosition parsePosition = new ParsePosition(0);
        format.parse(text, parsePosition);
        // Text is accepted only if the parse consumes all of it. With a dot-decimal format, "1.5x"
        // stops at index 3 of 4 and is rejected.
        return parsePosition.getIndex() == text.length();
    }

    public double getDoubleValuePrimitive() {
        Double value = getDoubleValue();
        return value != null ? value : 0.d;
    }

    public void inc(double number) {
        Double value = getDoubleValue();
        if (value == null)
            value = 0.0;
        // BigDecimal.valueOf uses each double's shortest decimal string, so 0.1 plus 0.2 becomes
        // 0.3 instead of 0.30000000000000004.
        setText(format.format(BigDecimal.valueOf(value).add(BigDecimal.valueOf(number)).doubleValue()));
    }
}
