/*
 * Builds calc-field variable references in the form #{escaped title} and offers only fields whose
 * controller implements ICalcValue. References to string fields are wrapped in single quotes so
 * the evaluator sees them as text.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.calc.CalcEvaluator;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.StringFieldController;

import java.util.function.Predicate;

public class CalcFieldPropertiesController extends ScriptFieldPropertiesControllerBase {
    @Override
    protected String getVariableSyntax(FieldTemplate t) {
        String variable = "#{" + CalcEvaluator.escapeVariableName(t.getTitle()) + "}";
        if (t.getController() instanceof StringFieldController) {
            variable = "'" + variable + "'";
        }
        return variable;
    }

    @Override
    protected Predicate<FieldTemplate> fieldVariableFilter() {
        return t -> t.getController() instanceof ICalcValue;
    }
}
