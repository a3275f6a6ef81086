/*
 * Edits how an autofill source's fields map onto library field templates, showing each mapping as
 * a table row pairing a source field code with a template number. init must run before the button
 * handlers, because it stores the source item and templates they use. Each add or delete changes
 * both the source item and the table rows, so the two stay in step. A language choice appears only
 * when the source supports languages, and a new selection is written back to the source item.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.mementofx.autofill.script.JavaScriptSource;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.AddAutofillSourceFieldDialog;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.util.Pair;
import javafx.util.StringConverter;

import org.apache.commons.lang3.math.NumberUtils;

public class EditAutofillController extends VBox {

    public TableView<Pair<String, Integer>> autofillTable;
    public TableColumn<Pair<String, Integer>, String> sourceColumn;
    public TableColumn<Pair<String, Integer>, String> fieldColumn;
    public Button addItemButton;
    public Button deleteItemButton;
    public ChoiceBox<String> languageChoice;

    private EditLibraryFieldsController.AutofillSourceItem sourceItem;
    private List<FieldTemplate> templates;

    public void init(EditLibraryFieldsController.AutofillSourceItem source, List<FieldTemplate> templates) {
        this.sourceItem = source;
        this.templates = templates;

        // Templates are keyed by number, and Collectors.toMap throws if two templates share a
        // number.
        Map<Integer, FieldTemplate> templatesMap = templates.stream().collect(Collectors.toMap(FieldTemplate::getNumber, t -> t));

        StringConverter<AutoFillSourceField> sourceTitleConverter = sourceItem.source.getSourceFieldTitleConverter();
        // The source's field list is computed once here, and the source column looks up each row's
        // code in this list.
        List<AutoFillSourceField> sourceFields = sourceItem.source.listDesktopSourceFields(source.rules);


        sourceColumn.setCellValueFactory(param -> {
            AutoFillSourceField field = sourceItem.source.findFieldByFullCode(sourceFields, param.getValue().getKey());
            // A row whose code matches no source field shows "Missing" instead of a title.
            return new ReadOnlyStringWrapper(field != null ? sourceTitleConverter.toString(field) : "Missing");
        });

        // The field column shows the title of the template whose number the row holds.
        fieldColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(templatesMap.get(param.getValue().getValue()).getTitle()));

        // Delete stays disabled while no row is selected, so onDeleteAutofill always finds a
        // selected row.
        deleteItemButton.disableProperty().bind(autofillTable.getSelectionModel().selectedItemProperty().isNull());

        // Rule values are strings parsed with NumberUtils.createInteger, and rules whose number
        // matches no template are left out of the table.
        autofillTable.setItems(FXCollections.observableArrayList(
                source.rules._autoFillMap.entrySet().stream()
                        .filter(e -> templatesMap.containsKey(NumberUtils.createInteger(e.getValue())))
                        .map(e -> new Pair<>(e.getKey(), NumberUtils.createInteger(e.getValue())))
                        .collect(Collectors.toList())));

        // A null check covers the case where languageChoice is not present in the layout; managed
        // follows visible so that a hidden choice takes no space.
        if (languageChoice != null) {
            languageChoice.setVisible(sourceItem.source.isSupportLangOption());
            languageChoice.setManaged(languageChoice.isVisible());
            if (languageChoice.isVisible()) {
                languageChoice.setItems(FXCollections.observableArrayList(sourceItem.source.listLanguages()));
                languageChoice.setConverter(TextUtils.creteStringConverter(l -> {
                    // The code is split on "-", so "en-US" becomes language en with country US,
                    // and "de" gets an empty country.
                    final String[] langParts = l.split("-");
                    return new Locale(langParts[0], langParts.length > 1 ? langParts[1] : "").getDisplayName();
                }));
                // The initial selection is made before the listener is attached, so selecting it
                // here does not call setLang.
                languageChoice.getSelectionModel().select(sourceItem.rules.getLang(sourceItem.source.listLanguages()));
                languageChoice.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                    sourceItem.setLang(newValue);
                });
            }
        }
    }

    protected EditLibraryFieldsController.AutofillSourceItem getSourceItem() {
        return sourceItem;
    }

    public void onDeleteAutofill(ActionEvent actionEvent) {
        // The mapping is removed from the source item by its source key, and then the row is
        // removed from the table.
        String sourceFieldKey = autofillTable.getSelectionModel().getSelectedItem().getKey();
        sourceItem.remove(sourceFieldKey);
        autofillTable.getItems().remove(autofillTable.getSelectionModel().getSelectedItem());
    }

    public void onAddAutofill(ActionEvent actionEvent) {
        // The dialog's last argument is true only when the source is a JavaScriptSource.
        new AddAutofillSourceFieldDialog(sourceItem.source, sourceItem.rules, templates, sourceItem.source instanceof JavaScriptSource)
                .showAndWait().ifPresent(this::onEditSourceRule);
    }

    private void onEditSourceRule(Pair<String, Integer> pair) {
        sourceItem.add(pair.getKey(), pair.getValue());
        // A pair whose source key already has a row replaces that row in place, which keeps one
        // row per key; otherwise the pair is appended, and either way it ends up selected.
        Optional<Pair<String, Integer>> exists = autofillTable.getItems().stream()
                .filter(p -> p.getKey().equals(pair.getKey()))
                .findFirst();
        if (exists.isPresent()) {
            autofillTable.getItems().set(autofillTable.getItems().indexOf(exists.get()), pair);
        } else {
            autofillTable.getItems().add(pair);
        }
        autofillTable.getSelectionModel().select(pair);
    }


}
