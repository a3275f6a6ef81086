/*
 * Maps one field of an autofill source to a destination field template. In direct-key mode the
 * user types a source key and may target any template whose controller implements IImportedField.
 * Otherwise the user picks from the source's fields, and each selection refills the destination
 * list with the templates that field allows. init must run before getResult or getDisableBinding,
 * since both read the mode it stores.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class AddAutofillSourceFieldDialogController extends VBox {
    public ChoiceBox<AutoFillSourceField> sourceField;
    public ChoiceBox<FieldTemplate> destField;
    public TextField sourceFieldKey;

    private DesktopAutoFillSourceBase source;
    private boolean directKeyInput;

    public AddAutofillSourceFieldDialogController() {

    }

    public void init(DesktopAutoFillSourceBase source, AutofillRules rules, List<FieldTemplate> templates, boolean directKeyInput) {
        this.source = source;
        this.directKeyInput = directKeyInput;

        destField.setConverter(new TitledObjectStringConverter<>());
        if (directKeyInput) {
            destField.setItems(FXCollections.observableArrayList(templates.stream().filter(t -> t.getController() instanceof IImportedField).collect(Collectors.toList())));
        } else {
            sourceField.setItems(FXCollections.observableArrayList(source.listDesktopSourceFields(rules)));
            sourceField.setConverter(source.getSourceFieldTitleConverter());
            // The listener is attached before select(0), so the first selection already fills the
            // destination list.
            sourceField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                destField.setItems(FXCollections.observableArrayList(templates.stream().filter(t -> sourceField.getValue().isAllowed(t.getController())).collect(Collectors.toList())));
            });
            sourceField.getSelectionModel().select(0);
        }
        // Visible and managed are toggled together so the hidden control takes no layout space.
        sourceField.setVisible(!directKeyInput);
        sourceField.setManaged(!directKeyInput);
        sourceFieldKey.setVisible(directKeyInput);
        sourceFieldKey.setManaged(directKeyInput);
    }

    public Pair<String, Integer> getResult() {
        // Yields the source's full code for the chosen field, with a typed key wrapped in a new
        // AutoFillSourceField, and the destination template number; it expects a destination to be
        // selected.
        return new Pair<>(source.getFieldFullCode(directKeyInput ? new AutoFillSourceField(sourceFieldKey.getText()) : sourceField.getSelectionModel().getSelectedItem()),
                destField.getSelectionModel().getSelectedItem().getNumber());
    }

    public BooleanBinding getDisableBinding() {
        // Disabled while the active source input is empty or no destination is chosen.
        return Bindings.or(directKeyInput ? sourceFieldKey.textProperty().isEmpty() : sourceField.valueProperty().isNull(), destField.valueProperty().isNull());
    }
}
