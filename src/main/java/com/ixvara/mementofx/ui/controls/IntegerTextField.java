/*
 * Text field limited to int text and the prefixes needed while typing one, whose value can be
 * stepped by a number.
 */
package com.ixvara.mementofx.ui.controls;

import org.apache.commons.lang3.StringUtils;

public class IntegerTextField extends ValidatedTextField implements INumericTextField {
    public IntegerTextField() {
    }

    public IntegerTextField(String s) {
        super(s);
    }

    @Override
    protected boolean isAccessible(String txt) {
        // Empty text and a lone minus are let through so a negative number can be typed;
        // "99999999999" fails parseInt and is rejected.
        return txt.isEmpty() || txt.length() == 1 && txt.charAt(0) == '-' || isInteger(txt);
    }

    public Integer getIntValue() {
        try {
            return StringUtils.isEmpty(getText()) ? null : Integer.parseInt(getText());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    @Override
    public void inc(double step) {
        Integer val = getIntValue();
        if (val == null)
            val = 0;
        // The step is truncated, so inc(1.7) adds 1, and empty text or "-" counts as 0.
        setText(String.valueOf(val + (int) step));
    }
}
