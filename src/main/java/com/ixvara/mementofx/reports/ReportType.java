/*
 * Names three report kinds: simple card, simple table and Jasper.
 */
package com.ixvara.mementofx.reports;

public enum ReportType {
    SIMPLE_CARD,
    SIMPLE_TABLE,
    JASPER
}
