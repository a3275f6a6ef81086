/*
 * Checks the calculator dialog by building it on the FX thread with a starting text, firing
 * buttons looked up by id in order, and returning the display label's text.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoTestSupport;

import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CalculatorDialogTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /**
     * Opens the calculator on the field's text, presses the buttons and returns the display.
     */
    private static String press(String text, String... buttons) throws Throwable {
        String[] display = new String[1];
        MementoTestSupport.onFx(() -> {
            CalculatorDialog dialog = new CalculatorDialog("Number", text);
            for (String button : buttons) {
                ((Button) dialog.getController().buttonsPane.lookup("#" + button)).fire();
            }
            display[0] = dialog.getController().calcLabel.getText();
        });
        return display[0];
    }

    @Test
    void buttonsWorkOnTheDisplayedNumber() throws Throwable {
        // 50 with percent becomes 0.5; on an empty start, plus then 5 then equal gives 5, so empty
        // acts as 0; sign change turns 2.5 into -2.5 and leaves an empty display at 0; a digit on
        // an empty display shows 7.
        assertEquals("0.5", press("50", "btnPercent"));
        assertEquals("5", press("", "btnPlus", "5", "btnEqual"));
        assertEquals("-2.5", press("2.5", "btnPlusMinus"));
        assertEquals("0", press("", "btnPlusMinus"));
        assertEquals("7", press("", "7"));
    }
}
