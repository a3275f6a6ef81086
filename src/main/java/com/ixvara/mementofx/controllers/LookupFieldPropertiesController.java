/*
 * Edits the options of a lookup field, meaning which related library to read, which of its fields,
 * which aggregation to apply and an optional filter, through three chained choice boxes and a
 * filter editor. init fills the boxes from the stored options and only then attaches listeners, so
 * restoring a saved state does not write it back. After that, each change in a box refills the
 * boxes below it and calls save, which reads all current selections and the filter editor into the
 * template's JSON options. The library choice decides which fields are offered and which filter
 * editor is built, and the field choice decides which aggregations are offered.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.LookupFieldController;
import com.ixvara.mementofx.fields.properties.FilterPropertyItem;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

public class LookupFieldPropertiesController extends GridPane implements Initializable {
    private FieldTemplate template;

    public ChoiceBox<LocalLibrary> library;
    public ChoiceBox<FieldTemplate> field;
    public ChoiceBox<LookupFunctionItem> aggregation;
    public Pane filterPane;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        library.setConverter(new TitledObjectStringConverter<>());

        field.setConverter(new TitledObjectStringConverter<>());
        // The field box is disabled while it has no items, which is the case until a library is
        // selected.
        field.disableProperty().bind(Bindings.isEmpty(field.getItems()));

        aggregation.setConverter(new TitledObjectStringConverter<>());
        aggregation.disableProperty().bind(Bindings.isEmpty(aggregation.getItems()));
    }

    /**
     * Rebuilds the whole options object from the current UI state on every call, so an empty
     * selection is stored as null rather than kept from before.
     */
    private void save() {
        // Expects the template's controller to return LookupFieldJsonOptions; the cast fails for
        // any other options type.
        LookupFieldController.LookupFieldJsonOptions options = (LookupFieldController.LookupFieldJsonOptions) template.getController().getJsonOptions(template);
        options.libraryId = library.getSelectionModel().getSelectedItem() != null ? library.getSelectionModel().getSelectedItem().getUuid() : null;
        options.fieldId = field.getSelectionModel().getSelectedItem() != null ? field.getSelectionModel().getSelectedItem().getUuid() : null;
        options.function = aggregation.getSelectionModel().getSelectedItem() != null ? aggregation.getSelectionModel().getSelectedItem().getCode() : null;
        // createFilterNode puts at most one child, a FilterChoiceEditor, into filterPane, so child
        // 0 is the editor when the pane is not empty.
        if (filterPane.getChildren().size() > 0) {
            LibraryFilter filter = ((FilterPropertyItem.FilterChoiceEditor) filterPane.getChildren().get(0)).getFilterProperty();
            options.filter = filter != null ? filter.toScriptFilterJSON() : null;
        } else {
            options.filter = null;
        }
        template.getController().saveJsonOptions(template, options);
    }

    /**
     * The list always starts with a "none" item wrapping a null function, so index 0 means no
     * aggregation; for example, if AggrBuilder returns sum and avg, the list is none, sum, avg.
     */
    private List<LookupFunctionItem> listSupportedFunctions(FieldTemplate field) {
        List<LookupFunctionItem> functions = new ArrayList<>();
        functions.add(new LookupFunctionItem(null));
        functions.addAll(AggrBuilder.listSupportedFunctions(field).stream().map(LookupFunctionItem::new).collect(Collectors.toList()));
        return functions;
    }

    public void init(LookupFieldController.LookupFieldJsonOptions options, FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        this.template = template;

        library.getItems().setAll(listRelatedLibraries(fieldsGetter));
        // When no library matches the stored id, nothing is selected and the field and aggregation
        // boxes stay empty.
        library.getSelectionModel().select(library.getItems().stream().filter(l -> l.getUuid().equals(options.libraryId)).findFirst().orElse(null));
        if (library.getSelectionModel().getSelectedItem() != null) {
            field.getItems().setAll(listFields(library.getSelectionModel().getSelectedItem()));
            field.getSelectionModel().select(field.getItems().stream().filter(l -> l.getUuid().equals(options.fieldId)).findFirst().orElse(null));
        }

        if (field.getSelectionModel().getSelectedItem() != null) {
            aggregation.getItems().setAll(listSupportedFunctions(field.getSelectionModel().getSelectedItem()));
            // StringUtils.equals treats two nulls as equal, so a stored null function selects the
            // "none" item.
            aggregation.getSelectionModel().select(aggregation.getItems().stream()
                    .filter(l -> StringUtils.equals(l.getCode(), options.function)).findFirst().orElse(null));
        }

        // The stored filter is rebuilt from the options only here; library changes later pass null
        // and start with an empty filter.
        createFilterNode(library.getSelectionModel().getSelectedItem(), LibraryFilter.lookupFilter(options));

        // These listeners are added after the initial selection so that restoring does not fire
        // save.
        library.getSelectionModel().selectedItemProperty().addListener((observableValue, oldLibrary, newLibrary) -> {
            field.getItems().setAll(listFields(library.getSelectionModel().getSelectedItem()));
            // Selecting the first field fires the field listener below, which refills the
            // aggregations and picks "none".
            field.getSelectionModel().select(0);
            createFilterNode(newLibrary, null);
            save();
        });

        field.getSelectionModel().selectedItemProperty().addListener((observableValue, oldField, newField) -> {
            aggregation.getItems().setAll(listSupportedFunctions(field.getSelectionModel().getSelectedItem()));
            // Index 0 is the "none" item, so a field change always clears the aggregation.
            aggregation.getSelectionModel().select(0);
            save();
        });

        aggregation.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> save());
    }

    /**
     * Clearing first keeps at most one editor in the pane, which is what save relies on.
     */
    private void createFilterNode(LocalLibrary library, LibraryFilter filter) {
        filterPane.getChildren().clear();
        if (library != null) {
            FilterPropertyItem.FilterChoiceEditor editor = new FilterPropertyItem.FilterChoiceEditor(ModelUtils.getFieldsMap(library.getUuid()), true);
            // The restored filter is set before the listener is attached, so restoring it does not
            // trigger a save.
            if (filter != null) {
                editor.filterPropertyProperty().set(filter);
            }
            editor.filterPropertyProperty().addListener((observableValue, oldFilter, newFilter) -> save());

            filterPane.getChildren().add(editor);
        }
    }

    /**
     * Gathers the libraries this one links to through link-to-entry fields and the master
     * libraries that link to it; the set removes a library reached both ways.
     */
    private List<LocalLibrary> listRelatedLibraries(ILibraryFieldsGetter fieldsGetter) {
        Set<String> ids = new HashSet<>(fieldsGetter.getFields().stream()
                .filter(f -> f.getController() instanceof LinkToEntryFieldController)
                .map(LinkToEntryFieldController::getSlaveLibraryUUID)
                .collect(Collectors.toSet()));
        ids.addAll(ModelUtils.allMasterLibraries(fieldsGetter.getLibrary().getUuid())
                .map(LocalLibrary::getUuid).collect(Collectors.toSet()));
        // Empty ids and ids with no matching library are dropped, and the rest are sorted by
        // LocalLibrary's natural order.
        return ids.stream()
                .filter(StringUtils::isNotEmpty)
                .map(Database.DB.libraries()::get)
                .filter(Objects::nonNull)
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Only fields whose controller reports that it can hold a value are offered.
     */
    private List<FieldTemplate> listFields(LocalLibrary library) {
        return ModelUtils.getFields(library.getUuid()).stream()
                .filter(f -> f.getController().isCanHaveValue())
                .collect(Collectors.toList());
    }

    /**
     * Wraps an aggregation function for the choice box; a null function is the "none" choice, with
     * a null code and a localized "none" title.
     */
    private static class LookupFunctionItem implements ITitledObject {
        private IAggrFunction function;

        public LookupFunctionItem(IAggrFunction function) {
            this.function = function;
        }

        public String getCode() {
            return function != null ? function.getCode() : null;
        }

        @Override
        public String getTitle() {
            return function != null ? function.getTitle() : CommonStrings.getString("none");
        }
    }
}
