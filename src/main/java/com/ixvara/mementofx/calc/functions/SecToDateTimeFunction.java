/*
 * Supplies DateFormatFunctionBase with a formatter for the default locale's FULL date style plus
 * SHORT time style, registered in expressions under the name formatDateTime.
 */
package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;
import java.util.Date;

public class SecToDateTimeFunction extends DateFormatFunctionBase {
    private static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);

    @Override
    public String getName() {
        return "formatDateTime";
    }

    @Override
    protected String formatDate(Date date) {
        return dateTimeFormat.format(date);
    }

}
