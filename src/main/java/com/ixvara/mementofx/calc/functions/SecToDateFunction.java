/*
 * Supplies DateFormatFunctionBase with a formatter for the FULL date style of the default locale,
 * registered in expressions under the name formatDate.
 */
package com.ixvara.mementofx.calc.functions;

import java.text.DateFormat;
import java.util.Date;

public class SecToDateFunction extends DateFormatFunctionBase {

    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);

    @Override
    public String getName() {
        return "formatDate";
    }

    @Override
    protected String formatDate(Date date) {
        return dateFormat.format(date);
    }

}
