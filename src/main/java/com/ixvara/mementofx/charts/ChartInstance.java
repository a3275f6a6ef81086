/*
 * Declares an empty class with no fields or methods.
 */
package com.ixvara.mementofx.charts;

public class ChartInstance {
}
