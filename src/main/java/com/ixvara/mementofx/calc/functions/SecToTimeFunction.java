/*
 * Supplies DateFormatFunctionBase with a formatter for the SHORT time style of the default locale,
 * registered in expressions under the name formatTime.
 */
package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;
import java.util.Date;

public class SecToTimeFunction extends DateFormatFunctionBase {

    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    @Override
    public String getName() {
        return "formatTime";
    }

    @Override
    protected String formatDate(Date date) {
        return timeFormat.format(date);
    }
}
