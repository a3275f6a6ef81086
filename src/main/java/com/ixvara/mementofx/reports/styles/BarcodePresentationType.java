/*
 * Two ways a barcode can be presented; DEFAULT is IMAGE.
 */
package com.ixvara.mementofx.reports.styles;

public enum BarcodePresentationType {
    IMAGE,
    TEXT;

    public static final BarcodePresentationType DEFAULT = IMAGE;

}
