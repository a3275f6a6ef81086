/*
 * Base for editors of script-driven field properties. It edits a template's expression and result
 * type, saves each change through a caller-supplied consumer, and recomputes a preview on an entry
 * the user picks. setScriptOptions must run after initialize: it loads the current options, adds
 * listeners that save and re-preview, and fills the field menu using the subclass's filter and
 * variable syntax. Both reading the options and building the evaluator cast the template's
 * controller to ScriptFieldControllerBase.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.PutCalcFunctionDialog;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public abstract class ScriptFieldPropertiesControllerBase extends VBox implements Initializable {

    public TextArea scriptArea;
    public MenuButton addFieldButton;
    public Button addFunctionButton;
    public Button selectPreviewButton;
    public ChoiceBox<Integer> resultType;
    public Label preview;
    private FieldTemplate template;
    private ObjectProperty<Entry> previewEntry = new SimpleObjectProperty<>();


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Result types are the integers 0 to 4. Each one is displayed through the localized string
        // whose key ends in that number.
        resultType.setItems(FXCollections.observableArrayList(IntStream.range(0, 5).boxed().collect(Collectors.toList())));
        resultType.setConverter(TextUtils.creteStringConverter(o -> CommonStrings.getString("field.calc.result."+o)));
        selectPreviewButton.setOnAction(this::onSelectPreviewEntry);
        addFunctionButton.setOnAction(this::onAddFunction);
    }

    public void setScriptOptions(FieldTemplate template, Consumer<CalcOptions> saver, ILibraryFieldsGetter fieldsGetter) {
        this.template = template;
        CalcOptions options = getScriptOptions(template);
        scriptArea.setText(options.getExpression());
        // Each listener rereads the options from the template on every change and sets only the
        // edited property before handing them to saver.
        scriptArea.textProperty().addListener((observable, oldValue, newValue) -> {
            saver.accept(getScriptOptions(template).setExpression(newValue));
            recalcPreview(template);
        });
        // Selecting before the listener is added keeps the initial value from being saved back.
        resultType.getSelectionModel().select(Integer.valueOf(options.getResultType()));
        resultType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            saver.accept(getScriptOptions(template).setResultType(newValue));
            recalcPreview(template);
        });

        // Only fields accepted by the subclass filter are listed. Choosing one inserts its
        // variable text at the caret and replaces any selected text.
        addFieldButton.getItems().setAll(fieldsGetter.getFields().stream().filter(fieldVariableFilter()).map(t -> {
            MenuItem menuItem = new MenuItem(t.getTitle());
            menuItem.setOnAction(event -> {
                String variable = getVariableSyntax(t);
                scriptArea.replaceSelection(variable);
            });
            return menuItem;
        }).collect(Collectors.toList()));
    }

    protected abstract  Predicate<FieldTemplate> fieldVariableFilter();

    protected abstract String getVariableSyntax(FieldTemplate field);

    /**
     * Nothing is evaluated until a preview entry has been picked. After evaluation, the preview
     * text is read from the entry's field with this template's number.
     */
    private void recalcPreview(FieldTemplate template) {
        if (previewEntry.get() == null){
            return;
        }
        IScriptEvaluator evaluator = ((ScriptFieldControllerBase) template.getController()).createEvaluator(template);
        evaluator.evaluate(previewEntry.get());
        preview.setText(previewEntry.get().getField(template.getNumber()).getStringValue());
    }

    private CalcOptions getScriptOptions(FieldTemplate template) {
        return ((ScriptFieldControllerBase) template.getController()).getCalcOptions(template);
    }

    public void onAddFunction(ActionEvent actionEvent) {
        Optional<String> function = new PutCalcFunctionDialog().showAndWait();
        if (function.isPresent()){
            scriptArea.replaceSelection(function.get());
        }
    }

    /**
     * Only the first chosen entry is used. Putting a default field for this template into it means
     * recalcPreview's getField finds a field for the template's number.
     */
    public void onSelectPreviewEntry(ActionEvent actionEvent) {
        List<Entry> entries = MementoApp.app.openSelectEntry(template.getLibUUID(), actionEvent);
        if (entries != null && entries.size() > 0){
            previewEntry.set(entries.get(0));
            //create default value for expression testing
            previewEntry.get().putField(EntryField.createDefault(template));
            recalcPreview(template);
        }
    }
}
