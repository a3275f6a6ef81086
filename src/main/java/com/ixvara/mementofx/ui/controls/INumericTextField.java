/*
 * Numeric text fields that can step their value by a given amount.
 */
package com.ixvara.mementofx.ui.controls;

public interface INumericTextField {
    void inc(double number);
}
