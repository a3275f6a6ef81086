/*
 * Properties panel for JavaScript fields that reuses the base script properties UI and hides the
 * function button and result type. It offers every field as a variable.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;

public class JavaScriptFieldPropertiesController  extends ScriptFieldPropertiesControllerBase {

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        addFunctionButton.setVisible(false);
        resultType.setVisible(false);
    }

    @Override
    protected Predicate<FieldTemplate> fieldVariableFilter() {
        return t -> true;
    }

    @Override
    protected String getVariableSyntax(FieldTemplate t) {
        // A field titled Price, for example, is inserted as field('Price').
        return "field('" + t.getTitle() + "')";
    }
}
