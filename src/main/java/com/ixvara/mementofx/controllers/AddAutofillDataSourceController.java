/*
 * Form for adding an autofill data source: the user picks a source and a text input field, and the
 * chosen source may contribute its own config node. The add button stays disabled until both
 * choices are made and the config leaves configDisableProperty false.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

public class AddAutofillDataSourceController extends VBox {
    public ChoiceBox<DesktopAutoFillSourceBase> dataSource;
    public ChoiceBox<FieldTemplate> inputField;
    public Button addSourceButton;
    public VBox configContainer;

    /**
     * Passed to the current source's config builder, which may set or bind it to block adding; it
     * is reset on every change of source.
     */
    public SimpleBooleanProperty configDisableProperty = new SimpleBooleanProperty(false);

    public void init(List<FieldTemplate> templates) {
        dataSource.setItems(FXCollections.observableArrayList(DesktopAutoFillSourceBase.listSources()));
        dataSource.getSelectionModel().select(0);
        dataSource.setConverter(TextUtils.creteStringConverter(s -> s.getFullTitle(" / ")));

        // Only templates whose controller is a StringFieldController with no autofill rules yet
        // are offered as input fields.
        inputField.setItems(FXCollections.observableArrayList(templates.stream().filter(t -> t.getController() instanceof StringFieldController
                && ((StringFieldController) t.getController()).getAutofillRules(t) == null).collect(Collectors.toList())));
        inputField.setConverter(new TitledObjectStringConverter<>());

        addSourceButton.disableProperty().bind(getDisableBinding());
        dataSource.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            configContainer.getChildren().clear();

            // Unbinding must come first because setting a bound property throws; this drops the
            // previous config's hold and re-enables adding until the new config says otherwise.
            configDisableProperty.unbind();
            configDisableProperty.set(false);

            IAddAutofillDataSourceConfig configBuilder = newValue.getDataSourceConfigBuilder();
            if (configBuilder != null) {
                Node configNode = configBuilder.createConfigNode(configDisableProperty);
                if (configNode != null) {
                    configContainer.getChildren().add(configNode);
                }
            }
        });
    }

    public BooleanBinding getDisableBinding() {
        // True, meaning disabled, when either choice is empty or the config property is true.
        return Bindings.or(dataSource.valueProperty().isNull(), Bindings.or(inputField.valueProperty().isNull(), configDisableProperty));
    }

    public Pair<DesktopAutoFillSourceBase, FieldTemplate> getResult() {
        return new Pair<>(dataSource.getValue(), inputField.getValue());
    }

    public Button getAddSourceButton() {
        return addSourceButton;
    }

    public Node getConfigNode() {
        // Returns the first child of the config container, or null when the source supplied no
        // config node.
        return configContainer.getChildren().size() > 0 ? configContainer.getChildren().get(0) : null;
    }
}
