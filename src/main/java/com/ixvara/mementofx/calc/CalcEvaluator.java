/*
 * Evaluates a calculation field's expression for an entry with the JEval evaluator and stores the
 * result in that entry's own calculation field. The constructor registers extra functions and
 * reads the options from the field template. evaluate binds the entry fields the expression
 * mentions as variables through CalcVariableResolver, runs the expression, and writes either a
 * number or a string. Field titles are matched to the lowercased expression through
 * escapeVariableName.
 */
package com.ixvara.mementofx.calc;

import com.ixvara.mementofx.calc.functions.DateAddFunction;
import com.ixvara.mementofx.calc.functions.DaysBetweenFunction;
import com.ixvara.mementofx.calc.functions.IfFunction;
import com.ixvara.mementofx.calc.functions.NowFunction;
import com.ixvara.mementofx.calc.functions.NumberToStringFunction;
import com.ixvara.mementofx.calc.functions.RefAvgAggregationFunction;
import com.ixvara.mementofx.calc.functions.RefMaxAggregationFunction;
import com.ixvara.mementofx.calc.functions.RefMinAggregationFunction;
import com.ixvara.mementofx.calc.functions.RefSumAggregationFunction;
import com.ixvara.mementofx.calc.functions.RelativeTimeStrFunction;
import com.ixvara.mementofx.calc.functions.SecToDateFunction;
import com.ixvara.mementofx.calc.functions.SecToDateTimeFunction;
import com.ixvara.mementofx.calc.functions.SecToDurationFunction;
import com.ixvara.mementofx.calc.functions.SecToTimeFunction;
import com.ixvara.mementofx.calc.functions.SwitchFunction;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IFieldDoubleValue;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.IScriptEvaluator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.jeval.Evaluator;

public class CalcEvaluator extends Evaluator implements IScriptEvaluator {
    private static final Logger log = Logger.getLogger(CalcEvaluator.class.getName());

    private final CalcVariableResolver variableResolver;
    private FieldTemplate calcTemplate;
    private CalcOptions calcOptions;

    public CalcEvaluator(FieldTemplate calcTemplate) {
        // Registers the extra functions on the underlying Evaluator so expressions can call them
        // by name.
        this.optionFunctions();

        this.calcTemplate = calcTemplate;
        this.calcOptions = CalcOptions.fromTemplate(calcTemplate);
        this.variableResolver = new CalcVariableResolver();
        this.setVariableResolver(variableResolver);
    }

    private void optionFunctions() {
        putFunction(new DaysBetweenFunction());
        putFunction(new DateAddFunction());

        putFunction(new NumberToStringFunction());

        putFunction(new SecToDateFunction());
        putFunction(new SecToDateTimeFunction());
        putFunction(new SecToTimeFunction());
        putFunction(new IfFunction());
        putFunction(new SwitchFunction());
        putFunction(new NowFunction());
        putFunction(new RelativeTimeStrFunction());
        putFunction(new SecToDurationFunction());

        putFunction(new RefSumAggregationFunction());
        putFunction(new RefAvgAggregationFunction());
        putFunction(new RefMinAggregationFunction());
        putFunction(new RefMaxAggregationFunction());
    }

    public void setEvaluatorVariables(Entry entry) {
        // Both resolvers are cleared first, so variables from a previously evaluated entry do not
        // carry over.
        variableResolver.clear();
        this.clearVariables();
        entry.getFields().stream().filter(f -> f.getTemplate().getController() instanceof ICalcValue).forEach(f -> {
            String variableName = escapeVariableName(f.getTemplate().getTitle());
            // Matching is a plain substring test, so a field is bound whenever its escaped name
            // appears anywhere; a field titled "a" is bound for the expression "area*2".
            String expression = calcOptions.getExpression().toLowerCase();
            if (expression.contains(variableName)) {
                variableResolver.addField(variableName, f);
            }

            // Link fields are also registered as reference fields when their name is directly
            // followed by '.', '?', ':' or '@'.
            if (f.getTemplate().getController() instanceof LinkToEntryFieldController) {
                if (expression.contains(variableName + ".")
                        || expression.contains(variableName + "?")
                        || expression.contains(variableName + ":")
                        || expression.contains(variableName + "@")) {
                    variableResolver.addRefField(f);
                }
            }

            // Embedded object fields are registered only for the '.' and '@' suffixes.
            if (f.getTemplate().getController() instanceof EmbeddedObjectFieldController) {
                if (expression.contains(variableName + ".")
                        || expression.contains(variableName + "@")) {
                    variableResolver.addEmbeddedField(f);
                }
            }
        });
    }

    /**
     * An empty field yields "0" when its controller supplies double values, so an empty number
     * counts as zero, and "" otherwise. The cast needs the controller to implement ICalcValue,
     * which setEvaluatorVariables checks before binding.
     */
    public static String getCalcVariableValue(EntryField f) {
        FieldControllerBase controller = f.getTemplate().getController();
        if (controller.isEmptyValue(f)) {
            return controller instanceof IFieldDoubleValue ? "0" : "";
        } else {
            return ((ICalcValue)controller).getCalcValue(f);
        }
    }

    /**
     * Operator, bracket, quote and backslash characters; escapeVariableName replaces each with
     * '_'.
     */
    private static Set<Character> notAllowedCalcVariableSymbols = new HashSet<>(Arrays.asList(
            '+', '-', '!', '*', '/', '%', '<', '=', '>', '&', '|', '#', '~', '^',
            '(', ')', '[', ']', '{', '}', '"', '\'', '\\')
    );

    /**
     * Builds a variable name by replacing a leading digit with '_', turning each listed symbol
     * into '_', then lowercasing: "1st-Total" becomes "_st-Total", then "_st_Total", then
     * "_st_total".
     */
    public static String escapeVariableName(String name) {
        StringBuilder result = new StringBuilder();

        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            // The digit is replaced, not prefixed, so it is lost from the name.
            name = "_" + name.substring(1);
        }
        for (char c : name.toCharArray()) {
            if (!notAllowedCalcVariableSymbols.contains(c)) {
                result.append(c);
            } else {
                result.append('_');
            }
        }
        return result.toString().toLowerCase();
    }

    @Override
    public void evaluate(Entry entry) {
        String  strResult    = null;
        Double  numberResult = null;
        try {
            setEvaluatorVariables(entry);
            strResult = evaluate(calcOptions.getExpression(), false, true);
            if (calcOptions.isNumericResult()) {
                // For numeric result types, a result that is not a number throws
                // NumberFormatException and falls into the catch below.
                numberResult = Double.parseDouble(strResult);
                strResult = null;
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't evaluate expression: " + calcOptions.getExpression(), e);
            // On any failure the number stays null and the exception message becomes the string
            // content.
            strResult = e.getMessage();
        }

        // Both contents are always written, so a value left over from an earlier run is cleared. A
        // numeric success leaves the string null; a string result or a failure leaves the number
        // null.
        EntryField calcField = entry.getField(calcTemplate.getNumber());
        calcField.getContent().setRealContent(numberResult);
        calcField.getContent().setStringContent(strResult);
    }
}
