/*
 * Names three places a report field title can go: left, top or bottom.
 */
package com.ixvara.mementofx.reports.styles;

public enum ReportFieldTitlePosition {
    LEFT, TOP, BOTTOM
}
