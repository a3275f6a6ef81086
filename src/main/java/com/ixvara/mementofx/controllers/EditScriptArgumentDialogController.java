/*
 * Edits a script argument's title and properties in a dialog. It also acts as the fields getter
 * for the properties builder, and reports no fields, no library and no library fields. getArgument
 * copies the typed title into the argument before returning it.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;

public class EditScriptArgumentDialogController extends VBox implements ILibraryFieldsGetter {

    public TextField title;
    public Accordion propertiesAccordion;
    public Label titleLabel;

    private FieldTemplate argument;


    public void init(final FieldTemplate argument, Consumer<PropertySheet> customizer) {
        this.argument = argument;

        title.setText(argument.getTitle());

        // Passing this as the getter means property editors see an empty field list and a null
        // library.
        FieldPropertiesBuilder.setupAccordion(argument, propertiesAccordion, this, customizer);
    }

    public FieldTemplate getArgument() {
        // The title is written on each call, so the argument reflects the text field only once
        // this is called.
        argument.setTitle(title.getText());
        return argument;
    }

    @Override
    public List<FieldTemplate> getFields() {
        return Collections.emptyList();
    }

    @Override
    public LocalLibrary getLibrary() {
        return null;
    }

    @Override
    public boolean isLibraryFields() {
        return false;
    }
}
