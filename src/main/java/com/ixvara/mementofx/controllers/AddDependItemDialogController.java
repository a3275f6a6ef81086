/*
 * Collects one field dependency for a template: the dependency kind from the template controller's
 * supported list, a master field among templates whose controller implements IDependMasterField,
 * and an edit-only flag. init fills the choices and must come before getDependItem, which combines
 * the master number, type code and flag into a FieldDependOptionItem.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.FieldDependOptions;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;

public class AddDependItemDialogController extends VBox implements Initializable {
    public ChoiceBox<IFieldDependType> dependType;
    public ChoiceBox<FieldTemplate> masterField;
    public CheckBox dependOnlyWhenEdit;

    public AddDependItemDialogController() {

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }


    public void init(FieldTemplate template, Collection<FieldTemplate> templates) {
        dependType.setItems(FXCollections.observableArrayList(template.getController().getSupportDepends()));
        dependType.getSelectionModel().select(0);
        dependType.setConverter(new TitledObjectStringConverter<>());

        masterField.setItems(FXCollections.observableArrayList(templates.stream().filter(t -> t.getController() instanceof IDependMasterField).collect(Collectors.toList())));
        masterField.setConverter(new TitledObjectStringConverter<>());
        // The edit-only checkbox is shown only while a VisibleFieldDependType is selected, and
        // this is recomputed on each selection change.
        dependOnlyWhenEdit.visibleProperty().bind(Bindings.createBooleanBinding(() -> dependType.getSelectionModel().selectedItemProperty().get() instanceof VisibleFieldDependType, dependType.getSelectionModel().selectedItemProperty()));
    }
    public BooleanBinding getDisableBinding() {
        // Disabled until both a dependency type and a master field are chosen.
        return Bindings.or(dependType.valueProperty().isNull(), masterField.valueProperty().isNull());
    }

    public FieldDependOptions.FieldDependOptionItem getDependItem() {
        // The checkbox state is read even when it is hidden; both choices must be set, which
        // getDisableBinding enforces for callers that bind to it.
        return new FieldDependOptions.FieldDependOptionItem(masterField.valueProperty().get().getNumber(), dependType.valueProperty().get().getCode(), dependOnlyWhenEdit.isSelected());
    }
}
