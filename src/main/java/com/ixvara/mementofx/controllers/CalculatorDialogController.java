/*
 * Drives a calculator panel whose display label holds an expression as space-separated tokens,
 * such as "12 + 3.5 x 2". Buttons found by id in initialize, and key presses mapped to those same
 * ids, all go through add, which rewrites the label text. getResult evaluates the tokens strictly
 * left to right with no operator precedence. getResultNumber turns that result into a Number.
 * setValue seeds the display.
 */
package com.ixvara.mementofx.controllers;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.math.NumberUtils;

public class CalculatorDialogController extends AnchorPane implements Initializable {

    public GridPane buttonsPane;
    public Label calcLabel;

    /**
     * Keys are mapped to button ids rather than symbols, so a key press fires the matching button.
     * The main digit keys and the numpad digits reach the same buttons. "%" and "+/-" have no key.
     */
    private static final ImmutableMap<KeyCode, String> keyMapping = new ImmutableMap.Builder<KeyCode, String>()
            .put(KeyCode.DIGIT0, "#0").put(KeyCode.DIGIT1, "#1").put(KeyCode.DIGIT2, "#2").put(KeyCode.DIGIT3, "#3")
            .put(KeyCode.DIGIT4, "#4").put(KeyCode.DIGIT5, "#5").put(KeyCode.DIGIT6, "#6").put(KeyCode.DIGIT7, "#7")
            .put(KeyCode.DIGIT8, "#8").put(KeyCode.DIGIT9, "#9").put(KeyCode.NUMPAD0, "#0").put(KeyCode.NUMPAD1, "#1")
            .put(KeyCode.NUMPAD2, "#2").put(KeyCode.NUMPAD3, "#3").put(KeyCode.NUMPAD4, "#4").put(KeyCode.NUMPAD5, "#5")
            .put(KeyCode.NUMPAD6, "#6").put(KeyCode.NUMPAD7, "#7").put(KeyCode.NUMPAD8, "#8").put(KeyCode.NUMPAD9, "#9")
            .put(KeyCode.MINUS, "#btnMinus").put(KeyCode.SUBTRACT, "#btnMinus")
            .put(KeyCode.PLUS, "#btnPlus").put(KeyCode.ADD, "#btnPlus")
            .put(KeyCode.EQUALS, "#btnEqual")
            .put(KeyCode.MULTIPLY, "#btnMultiply")
            .put(KeyCode.DIVIDE, "#btnDivide")
            .put(KeyCode.DELETE, "#btnAC")
            .put(KeyCode.BACK_SPACE, "#btnClear")
            .put(KeyCode.DECIMAL, "#btnPoint")
            .build();


    public void setValue(String text) {
        // Commas become points, so "3,5" is displayed as "3.5" and can later be parsed as a
        // double.
        text = text.replaceAll(",", ".");
        calcLabel.setText(text);
    }


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        String[][] btnCtrlNames = {{"#btnAC", "AC"}, {"#btnPlusMinus", "+/-"},
                {"#btnPercent", "%"}, {"#btnPoint", "."}, {"#btnEqual", "="},
                {"#btnMultiply", "x"}, {"#btnPlus", "+"}, {"#btnMinus", "-"},
                {"#btnDivide", "/"}, {"#btnClear", "<"}};
        Button[] btnCtrl = new Button[btnCtrlNames.length];
        // Each control button is looked up by its id in buttonsPane and sends its symbol (the
        // second entry of its pair) to add.
        for (int i = 0; i < btnCtrl.length; i++) {
            // The loop index is copied into a final local so the lambda can capture it.
            final int carriage = i;
            btnCtrl[i] = (Button) buttonsPane.lookup(btnCtrlNames[i][0]);
            btnCtrl[i].getStyleClass().add("calc-button");
            btnCtrl[i].setOnAction(event -> add(btnCtrlNames[carriage][1]));
        }

        Button[] btnNumbers = new Button[10];
        for (int i = 0; i < btnNumbers.length; i++) {
            final String CARRIAGE = String.valueOf(i);
            // The digit buttons have ids "#0" to "#9", and each one appends its own digit.
            btnNumbers[i] = (Button) buttonsPane.lookup("#" + i);
            btnNumbers[i].getStyleClass().add("calc-button");
            btnNumbers[i].setOnAction(event -> add(CARRIAGE));
        }
    }

    public void onKeyPressed(KeyCode keyCode) {
        String buttonId = keyMapping.get(keyCode);
        if (buttonId != null) {
            ((Button) buttonsPane.lookup(buttonId)).fire();
        }
    }

    /**
     * Operators are written with a space on each side so that getResult can split the text into
     * alternating numbers and operators.
     */
    private void add(String s) {
        String out = "";
        // A display of "Wrong Input", or of "0" before a digit, is cleared first, so the next
        // token replaces it instead of following it; an operator keeps the "0" as its operand.
        if ((calcLabel.getText().equals("0") && Character.isDigit(s.charAt(0))) || calcLabel.getText().equals("Wrong Input")) {
            calcLabel.setText("");
        }
        switch (s) {
            case "AC":
                out = "0";
                break;
            case "+/-":
                try {
                    // Only a single number can be negated. Any other text leaves out empty, and
                    // the display is cleared.
                    out = new BigDecimal(calcLabel.getText()).negate().toPlainString();
                } catch (NumberFormatException e) {
                    break;
                }
                break;
            case "+":
            case "-":
            case "x":
            case "/":
                // For example, "12" followed by "+" becomes "12 + ", and the next digit then
                // starts the second operand.
                out = calcLabel.getText() + " " + s + " ";
                break;
            case "%":
                try {
                    // Only a single number can be turned into a percentage: "50" becomes 0.5 and
                    // "200" becomes "2". If the display holds an expression, parsing fails and the
                    // text is kept.
                    double getNum = Double.parseDouble(calcLabel.getText());
                    double setNum = getNum / 100;
                    // A whole result is printed through long, so it shows no ".0".
                    if (setNum % 1 == 0) {
                        out = String.valueOf((long) setNum);
                    } else {
                        out = String.valueOf(setNum);
                    }
                } catch (NumberFormatException e) {
                    System.err.println("Wrong Input");
                    out = calcLabel.getText();
                }
                break;
            case "=":
                out = getResult();
                break;
            case "<":
                if (calcLabel.getText().length() > 0) {
                    // Trimming first drops the space after an operator. For example, "12 + " is
                    // trimmed to "12 +", the "+" is removed, and the result is trimmed to "12".
                    // Deleting the only digit of "7" leaves "0".
                    out = calcLabel.getText().trim();
                    out = out.substring(0, out.length() - 1).trim();
                    if (out.isEmpty()) {
                        out = "0";
                    }
                } else {
                    out = "0";
                }
                break;
            default:
                out = calcLabel.getText() + s;
                break;
        }
        calcLabel.setText(out);
    }

    public Number getResultNumber() {
        try {
            // NumberUtils turns "Wrong Input" into 0, so that case yields 0.0. BigDecimal.valueOf
            // rejects infinite or NaN results, such as those from dividing by zero, and these give
            // null.
            return BigDecimal.valueOf(NumberUtils.toDouble(getResult(), 0d)).doubleValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getResult() {
        try {
            // Splitting "12 + 3 x 2" gives 12, then +3 makes 15, then x2 makes 30. Trailing empty
            // strings are dropped by split, so "12 + " evaluates to 12.
            String[] labelLine = calcLabel.getText().split(" ");
            double result = Double.parseDouble(labelLine[0]);

            for (int i = 2; i < labelLine.length; i += 2) {
                double element = Double.parseDouble(labelLine[i]);

                switch (labelLine[i - 1]) {
                    case "+":
                        result += element;
                        break;
                    case "-":
                        result -= element;
                        break;
                    case "/":
                        result /= element;
                        break;
                    case "x":
                        result *= element;
                        break;
                    // An unknown operator token skips its operand and leaves the result unchanged.
                    default:
                        break;
                }
            }

            // For example, 30.0 is returned as "30", while 7 / 2 is returned as "3.5".
            if (result % 1 == 0) {
                return String.valueOf((long) result);
            } else {
                return String.valueOf(result);
            }
        } catch (NumberFormatException e) {
            // Any token that is not a number, including an empty display, gives "Wrong Input". The
            // next call to add clears that text.
            System.err.println("Wrong Input or Empty String");
            return "Wrong Input";
        }
    }
}
