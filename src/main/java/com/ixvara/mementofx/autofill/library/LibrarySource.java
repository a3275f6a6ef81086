/*
 * Offers the entries of another local library as an autofill source. The config builder saves the
 * chosen library's UUID as options JSON, and LibraryRulesJsonOptions reads it back.
 * createExecutionContext resolves that library and works out which source fields map onto string
 * destination fields. executeRequest searches only that library and wraps the hits as
 * EntrySourceProduct, and executeExtraRequest then fills each picked product's field values using
 * the same context.
 */
package com.ixvara.mementofx.autofill.library;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutoFillSourceBase;
import com.ixvara.droidbase.autofill.AutoFillSourceField;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.autofill.IAddAutofillDataSourceConfig;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.search.SearchService;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class LibrarySource extends DesktopAutoFillSourceBase {
    public static final String CODE = "library";

    public LibrarySource() {
    }

    @Override
    public String getObjectTitleId() {
        return "tab.entries";
    }

    @Override
    public String getTitle() {
        return CommonStrings.getString("field.property.library");
    }

    @Override
    public String getTitle(AutofillRules rules) {
        // Falls back to a missing-library text when the options hold no UUID or the library no
        // longer exists.
        String sourceLibUUID = LibraryRulesJsonOptions.fromRules(rules).sourceLibUUID;
        LocalLibrary sourceLibrary = StringUtils.isNotEmpty(sourceLibUUID) ? Database.DB.libraries().get(sourceLibUUID) : null;
        return sourceLibrary != null ? sourceLibrary.getTitle() : CommonStrings.getString("library.missing");
    }

    @Override
    public String getIconId() {
        return null;
    }

    /**
     * Not used by the overridden executeRequest below, which searches the database instead of
     * building and parsing a URL; calling either method throws.
     */
    @Override
    protected List<SourceProduct> parseResult(String strResult) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getQueryURL(String query, String fieldType, SourceExecutionContext executionContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<SourceProduct> executeRequest(String query, String fieldType, SourceExecutionContext executionContext) throws AutoFillSourceBase.ProductSearchException, IOException {
        // createExecutionContext returns null when the rule has no library UUID or the library is
        // gone; a null context yields no results instead of failing the cast below.
        if (executionContext == null) {
            return Collections.emptyList();
        }

        LibrarySourceExecutionContext libExecutionContext = (LibrarySourceExecutionContext) executionContext;

        // The search service itself makes the last word a prefix match; an asterisk added here
        // would be escaped into a literal star there, and "sol" would no longer find "Solaris".

        SearchService searchService = new SearchService();
        // Restricts the search to the source library's UUID, so entries of other libraries never
        // appear.
        searchService.setFilter(Collections.singleton(libExecutionContext.library.getUuid()));

        List<Entry> searchResult = searchService.searchSync(query);
        // Each matching Entry becomes a product that carries only title, hint and image;
        // executeExtraRequest adds the field values later.
        return searchResult.stream().map(EntrySourceProduct::create).collect(Collectors.toList());
    }

    @Override
    public String getCode() {
        return CODE;
    }

    /**
     * Lists each source-library field that can hold a value and that at least one controller type
     * can take an inner export value from; the accepted controller classes travel with the field.
     */
    @Override
    public List<AutoFillSourceField> listSourceFields(AutofillRules rules) {
        List<AutoFillSourceField> sourceFields = new ArrayList<>();
        String libUUID = LibraryRulesJsonOptions.fromRules(rules).sourceLibUUID;
        if (libUUID != null) {
            for (FieldTemplate t : ModelUtils.getFields(libUUID)) {
                Class[] controllerClasses = createListSupportedClasses(t.getController());
                if (controllerClasses.length > 0 && t.getController().isCanHaveValue()) {
                    sourceFields.add(new LibrarySourceField(t, controllerClasses));
                }
            }
        }
        return sourceFields;
    }

    /**
     * Collects the classes of the controller types from FieldControllerBase.listTypes() whose
     * isSupportInnerExportValueFrom accepts sourceType; an empty array excludes the field.
     */
    private Class[] createListSupportedClasses(FieldControllerBase sourceType) {
        return FieldControllerBase.listTypes().stream().filter(t-> t.isSupportInnerExportValueFrom(sourceType)).
            map(Object::getClass).
            toArray(Class[]::new);
    }

    /**
     * A source field identified by its template UUID, keeping the template so the title converter
     * can show the field's title.
     */
    public static class LibrarySourceField extends AutoFillSourceField {
        FieldTemplate template;

        public LibrarySourceField(FieldTemplate t, Class ... types) {
            super(t.getUuid(), types);
            this.template = t;
        }
    }

    @Override
    public StringConverter<AutoFillSourceField> getSourceFieldTitleConverter() {
        return TextUtils.creteStringConverter((obj)-> ((LibrarySourceField)obj).template.getTitle());
    }

    @Override
    public SourceExecutionContext createExecutionContext(AutofillRules rules, LocalLibrary destLibrary) {
        // Returns null when the rule stores no library UUID or that library no longer exists.
        String libUUID = LibraryRulesJsonOptions.fromRules(rules).sourceLibUUID;
        if (libUUID == null) {
            return null;
        }

        LocalLibrary sourceLibrary = Database.DB.libraries().get(libUUID);
        if (sourceLibrary == null) {
            return null;
        }

        Set<String> sourceTemplatesToString = new HashSet<>();
        // Destination templates keyed by number; if two share a number, the later one wins.
        Map<Integer, FieldTemplate> destTemplates = ModelUtils.getFields(destLibrary.getUuid()).stream().
                collect(Collectors.toMap(FieldTemplate::getNumber, t -> t, (t1, t2)-> t2));
        // Autofill map values are destination template numbers written as strings. For example, a
        // value "3" whose template 3 has a StringFieldController adds the code extracted from its
        // key to the set, so that source field is later copied as its raw string. A non-numeric
        // value parses to -1 and matches only a template numbered -1.
        for (Map.Entry<String, String> e : rules.getAutofillMap().entrySet()) {
            int destTemplateNumber = NumberUtils.toInt(e.getValue(), -1);
            if (destTemplates.containsKey(destTemplateNumber)) {
                if (destTemplates.get(destTemplateNumber).getController() instanceof StringFieldController) {
                    sourceTemplatesToString.add(extractFieldCode(e.getKey()));
                }
            }
        }

        return new LibrarySourceExecutionContext(sourceLibrary, sourceTemplatesToString);
    }

    /**
     * Per-run state built by createExecutionContext: the source library, a list of its field
     * templates taken at construction, and the source field codes to copy as raw strings.
     */
    public static class LibrarySourceExecutionContext extends SourceExecutionContext {
        private LocalLibrary library;
        private List<FieldTemplate> templates;
        private Set<String> sourceTemplatesToString;

        public LibrarySourceExecutionContext(LocalLibrary library, Set<String> sourceTemplatesToString) {
            this.library = library;
            this.sourceTemplatesToString = sourceTemplatesToString;
            this.templates = new ArrayList<>(ModelUtils.getFields(library.getUuid()));
        }
    }

    /**
     * Always true, because products from executeRequest carry no field values until
     * executeExtraRequest adds them.
     */
    @Override
    public boolean isHaveExtraRequest(Object executionContext) { // need for retrieving all fields
        return true;
    }

    @Override
    public void executeExtraRequest(SourceProduct product, SourceExecutionContext executionContext) throws IOException {
        // Both casts assume the context came from createExecutionContext and the product from
        // executeRequest.
        LibrarySourceExecutionContext librarySourceExecutionContext = (LibrarySourceExecutionContext) executionContext;
        EntrySourceProduct entrySourceProduct = (EntrySourceProduct) product;
        entrySourceProduct.appendFields(librarySourceExecutionContext.sourceTemplatesToString);
    }

    @Override
    public IAddAutofillDataSourceConfig getDataSourceConfigBuilder() {
        return new IAddAutofillDataSourceConfig() {
            // Builds a panel with a combo box of the enabled libraries and preselects the first;
            // configDisableProperty is bound to true while nothing is selected.
            @Override
            public Node createConfigNode(SimpleBooleanProperty configDisableProperty) {
                ComboBox<LocalLibrary> choiceBox = new ComboBox<>(FXCollections.observableArrayList(Database.DB.listEnabledLibraries()));
                choiceBox.setConverter(new TitledObjectStringConverter<>());
                choiceBox.setMaxWidth(Double.POSITIVE_INFINITY);
                // getOptionsJson finds the combo box again through this id, so both places must
                // use the same string.
                choiceBox.setId("libraries");
                if (choiceBox.getItems().size() > 0) {
                    choiceBox.getSelectionModel().select(0);
                }

                configDisableProperty.bind(choiceBox.getSelectionModel().selectedItemProperty().isNull());

                VBox.setMargin(choiceBox, new Insets(5, 0, 0, 0));
                return new VBox(new Label(CommonStrings.getString("field.property.library")), choiceBox);
            }

            @Override
            public String getOptionsJson(Node node) {
                ComboBox<LocalLibrary> choiceBox = (ComboBox<LocalLibrary>) node.lookup("#libraries");
                LibraryRulesJsonOptions options = new LibraryRulesJsonOptions();
                // getSelectedItem() is null when no library is selected, which is the same state
                // configDisableProperty reports as disabled.
                options.sourceLibUUID = choiceBox.getSelectionModel().getSelectedItem().getUuid();
                // The JSON written here is what LibraryRulesJsonOptions.fromRules reads back.
                return new Gson().toJson(options);
            }
        };
    }
}
