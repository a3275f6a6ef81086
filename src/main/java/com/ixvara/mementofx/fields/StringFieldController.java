/*
 * Handles plain text fields. Text is decrypted on read and encrypted on write whenever
 * LibraryCryptManager returns an encryptor for the template's library; otherwise it passes through
 * unchanged. Per-template options are kept in the template's int content as a bit set, with
 * autocomplete at bit 0 and single-line at bit 1, while the default value sits in its string
 * content and autofill rules are stored as JSON. createCardEdit and createTableColumn read these
 * options to pick a single-line field with autofill or autocompletion, or a growing text area.
 * Card saves and table commits both go through setTextToContent, so stored text is encrypted the
 * same way whichever path wrote it.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.autofill.AutofillCompletionTextBinding;
import com.ixvara.mementofx.autofill.DesktopAutoFillSourceBase;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.crypto.CryptoHelper;
import com.ixvara.mementofx.crypto.CryptoHelperException;
import com.ixvara.mementofx.crypto.LibraryCryptManager;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.StringFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.StringFieldFilter;
import com.ixvara.mementofx.search.IIndexField;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.MultiLineTextTableCell;
import com.ixvara.mementofx.ui.table.StringFieldTableCell;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.mementofx.utils.TasksUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.CustomTextField;
import org.controlsfx.control.textfield.TextFields;

public class StringFieldController extends FieldControllerBase implements IIndexField, ICalcValue, IImportedField, IValidatedField {

    /**
     * Lower bound for the preferred row count of the multi-line editor built in createCardEdit.
     */
    private final static int DEFAULT_AREA_ROW_COUNT = 1;

    /**
     * Bit positions inside the template's int content, decoded through
     * CommonUtils.integerToBitSet; for example, an int content of 3 means both autocomplete and
     * single-line are on.
     */
    private final static int OPTIONS_BIT_AUTOFILL = 0;
    private final static int OPTIONS_BIT_SINGLELINE = 1;
    private final static int OPTIONS_BIT_CAP_SENTENCES = 2;
    private final static int OPTIONS_BIT_CAP_WORDS = 3;
    private final static int OPTIONS_BIT_CAP_ALL = 4;

    @Override
    public String getTitle() {
        return "field.type.string";
    }

    @Override
    public String getCode() {
        return "ft_string";
    }

    @Override
    public String getStringValue(EntryField field) {
        return getDecryptedStringContent(field);
    }

    /**
     * Returns the stored string unchanged when the library has no encryptor, otherwise the result
     * of decryptSafe on it.
     */
    public String getDecryptedStringContent(EntryField field) {
        String data = field.getContent().getStringContent();
        CryptoHelper helper = getEncryptor(field);
        return (helper == null)? data : helper.decryptSafe(data);
    }

    protected CryptoHelper getEncryptor(EntryField field) {
        return getEncryptor(field.getTemplate());
    }

    /**
     * The encryptor is looked up by the template's library UUID; every caller here treats a null
     * result as plain, unencrypted storage.
     */
    private CryptoHelper getEncryptor(FieldTemplate field) {
        return LibraryCryptManager.INSTANCE.getEncryptor(field.getLibUUID());
    }

    /**
     * Checks the stored content without decrypting it, so both null and "" count as empty.
     */
    @Override
    public boolean isEmptyValue(EntryField field) {
        return StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        String value = getStringValue(field);
        // The title moves above the value only for long text: a 66-character value gives ABOVE,
        // while a 65-character or null value gives LEFT.
        return (value != null && value.length() > 65)? FieldTitlePosition.ABOVE : FieldTitlePosition.LEFT;
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate field) {
        FieldContent content = new FieldContent();
        // The template's default value is encrypted with the library's encryptor so new content
        // matches the storage format; a crypto failure becomes a RuntimeException. When the hook
        // returns false, the content is left with no string set.
        if (isHaveDefaultValueOptions()) {
            //use default value field
            String defValue =  field.getContent().getStringContent();
            try {
                CryptoHelper encr = getEncryptor(field);
                content.setStringContent((encr == null)? defValue : encr.encrypt(defValue));
            } catch (CryptoHelperException e) {
                throw new RuntimeException("Can't encrypt field", e);
            }
        }
        return content;
    }

    /**
     * Hooks that decide which options getFieldProperties offers; they return true here and can be
     * overridden by subclasses.
     */
    protected boolean isHaveSingleLineOptions() {
        return true;
    }
    protected boolean isHaveAutocompleteOptions() {
        return true;
    }
    protected boolean isHaveDefaultValueOptions() {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label title = new Label(getStringValue(field));
        title.setWrapText(true);
        title.setTextAlignment(TextAlignment.JUSTIFY);
        title.setStyle("-fx-font-size:14;");
        return title;
    }
    /**
     * Returning null places no icon; an override can supply an image shown at the left of the
     * single-line editor.
     */
    protected Image getEditFieldImage(EntryField field) {
        return null;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        AutofillRules autofillRules = getAutofillRules(field.getTemplate());

        String value = getStringValue(field);
        boolean autocomplete = isWithAutocomplete(field.getTemplate());
        TextInputControl control;

        // A single-line CustomTextField is used when the single-line bit is set, or when autofill
        // rules or autocomplete are present, because those bindings cast the control to
        // CustomTextField or TextField; everything else gets a TextArea.
        if (isSingleLine(field.getTemplate()) || autofillRules != null || autocomplete) {
            control = new CustomTextField();
            control.setText(value);

            //autofill
            if (autofillRules != null) {
                DesktopAutoFillSourceBase source = DesktopAutoFillSourceBase.getSource(autofillRules);
                // Autofill wins over autocomplete through the else-if below; if no source exists
                // for the rules, neither binding is attached.
                if (source != null) {
                    DesktopAutoFillSourceBase.SourceExecutionContext exContext = source.createExecutionContext(autofillRules, Database.DB.libraries().get(field.getTemplate().getLibUUID()));
                    AutofillCompletionTextBinding binding = new AutofillCompletionTextBinding((CustomTextField) control, source, exContext, getAutofillQueryFormat());
                    // When a completion is chosen, an AutoFillEvent is posted carrying the field,
                    // the completion, the rules and the execution context.
                    binding.setOnAutoCompleted(event -> MementoApp.postEvent(new AutoFillEvent(field, event.getCompletion(), autofillRules, exContext)));
                }
            } else

            //autocomplete
            if (autocomplete) {
                // Suggestions are a snapshot of the values stored for this template, taken when
                // the editor is created.
                TextFields.bindAutoCompletion((TextField) control, new AutoCompletionSuggestionProvider(ModelUtils.listStringContentByTemplate(field.getTemplate())));
            }
            Image image = getEditFieldImage(field);
            if (image != null) {
                ((CustomTextField) control).setLeft(new ImageView(image));
            }
        } else {
            control = new TextArea(value);
            ((TextArea) control).setWrapText(true);
            ((TextArea) control).setPrefRowCount(Math.max(DEFAULT_AREA_ROW_COUNT, 1 + ((value != null)?value.length():0) / 65));
            // On each edit the text is re-measured with a Text node in the control's font, wrapped
            // at the control width minus 18 px. Its height before the text is set serves as one
            // line's height, and the full text height divided by it, rounded, becomes the row
            // count.
            control.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                Text text = new Text();
                text.setFont(control.getFont());
                text.setWrappingWidth(control.getWidth() - 7d - 7d - 4d);
                Double defaultHeight = text.getLayoutBounds().getHeight();
                text.setText(control.getText());
                ((TextArea) control).setPrefRowCount((int) Math.round(text.getLayoutBounds().getHeight() / defaultHeight));
            });
        }
        // The template hint is shown as the prompt text while the control is empty.
        control.setPromptText(field.getTemplate().getHint());
        setEditWidth(field, control);
        return control;
    }

    @Override
    public boolean bindEditValidator(Node control, BooleanProperty valid) {
        // Because this is a binding, validity follows every change and stays true only while the
        // text is non-empty.
        valid.bind(((TextInputControl)control).textProperty().isNotEmpty());
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node control, EntryField field, Callback<EntryField, Void> callback) {
        ((TextInputControl)control).textProperty().addListener((observable, oldValue, newValue) -> callback.call(field));
    }

    @Override
    public IFieldParser getFieldParser() {
        return new StringFieldParser();
    }

    /**
     * Offers stored values that start with the typed text, ignoring case, minus any excluded
     * values, sorted. The constructor copies values into a HashSet so duplicates collapse, whereas
     * setValues keeps the given collection by reference.
     */
    public static class AutoCompletionSuggestionProvider implements Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> {
        private Collection<String> values;
        private Collection<String> exclude;

        public AutoCompletionSuggestionProvider(Collection<String> distinctValues) {
            this.values = new HashSet<>(distinctValues);
        }

        public AutoCompletionSuggestionProvider setValues(Collection<String> values) {
            this.values = values;
            return this;
        }

        public AutoCompletionSuggestionProvider setExclude(Collection<String> exclude) {
            this.exclude = exclude;
            return this;
        }

        @Override
        public Collection<String> call(AutoCompletionBinding.ISuggestionRequest param) {
            // Empty input yields no suggestions. With input "ap" and values Apple, apricot and
            // Banana, the result is [Apple, apricot], since natural String order puts uppercase
            // before lowercase.
            if (getInputText(param).length() == 0) {
                return Collections.emptyList();
            }
            return values.stream()
                    .filter(v -> StringUtils.startsWithIgnoreCase(v, getInputText(param)))
                    .filter(v -> exclude == null || !exclude.contains(v))
                    .sorted()
                    .collect(Collectors.toList());
        }

        /**
         * Overridable hook for the text that suggestions are matched against.
         */
        protected String getInputText(AutoCompletionBinding.ISuggestionRequest param) { return param.getUserText(); }
    }

    @Override
    public void saveCardEdit(Node control, EntryField field) {
        String newValue = getCardEditText(control);
        setTextToContent(field, newValue);
    }

    /**
     * If encryption fails, a RuntimeException is thrown before the setter runs, so the stored
     * content keeps its previous value.
     */
    protected void setTextToContent(EntryField field, String newValue) {
        CryptoHelper helper = getEncryptor(field);
        if (helper == null) {
            field.getContent().setStringContent(newValue);
        } else {
            try {
                field.getContent().setStringContent(helper.encrypt(newValue));
            } catch (CryptoHelperException e) {
                throw new RuntimeException("Can't encrypt field", e);
            }
        }
    }

    protected String getCardEditText(Node control) {
        return ((TextInputControl)control).getText();
    }

    @Override
    public void setCardEditValue(EntryField field, Node control, Object value) {
        TextInputControl textField = (TextInputControl) control;
        // A null value becomes an empty text here.
        textField.setText(Objects.toString(value, ""));
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Compares decrypted values with a collator, so ordering follows the readable text rather
        // than the ciphertext.
        return TextUtils.compareWithCollator(getStringValue(field1), getStringValue(field2));
    }

    /**
     * A null int content is read as 0, meaning every option is off.
     */
    private BitSet getExOptionsBitSet(FieldTemplate field) {
        Integer intValue = field.getContent().getIntContent();
        if (intValue == null) {
            intValue = 0;
        }
        return CommonUtils.integerToBitSet(intValue);
    }
    /**
     * Read-modify-write that keeps the other bits: with content 1, setting bit 1 to true stores 3.
     */
    private void setExOptionsBitSet(FieldTemplate field, int index, boolean value) {
        BitSet bitSet = getExOptionsBitSet(field);
        bitSet.set(index, value);
        field.getContent().setIntContent(CommonUtils.bitSetToInt(bitSet));
    }

    protected boolean isSingleLine(FieldTemplate field) {
        return getExOptionsBitSet(field).get(OPTIONS_BIT_SINGLELINE);
    }

    private boolean isWithAutocomplete(FieldTemplate field) {
        return getExOptionsBitSet(field).get(OPTIONS_BIT_AUTOFILL);
    }

    @Override
    public IFieldFilter getFilter() { return new StringFieldFilter(); }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Properties are added in a fixed order: hint, default value, single-line, autocomplete,
        // required, unique, read-only and validation, each optional one guarded by its hook. The
        // default value is stored as typed, and createDefaultEmptyContent encrypts it later.
        FieldPropertiesBuilder builder = new FieldPropertiesBuilder().addHint(template);
        if (isHaveDefaultValueOptions()) {
            builder.add("defaultValue", String.class, template.getContent().getStringContent(),
                    (v)-> template.getContent().setStringContent(v));
        }
        if (isHaveSingleLineOptions()) {
            builder.add("single_line", Boolean.class, isSingleLine(template), (v)-> setExOptionsBitSet(template, OPTIONS_BIT_SINGLELINE, v));
        }
        if (isHaveAutocompleteOptions()) {
            builder.add("autocomplete", Boolean.class, isWithAutocomplete(template), (v) -> setExOptionsBitSet(template, OPTIONS_BIT_AUTOFILL, v));
        }
        builder.addRequired(template);
        if (isCanBeUnique()) {
            builder.addUnique(template);
        }
        if (isCanBeReadonly()) {
            builder.addReadonly(template);
        }
        addValidationProperty(builder, template);
        return builder.build();
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase fieldControllerFrom) {
        return true;
    }

    /**
     * createCardEdit treats a null result as meaning no autofill.
     */
    public AutofillRules getAutofillRules(FieldTemplate template) { return AutofillRules.fromJson(template.getAutofillJson()); }

    /**
     * Passing null clears the stored autofill JSON.
     */
    public void setAutofillRules(FieldTemplate template, @Nullable AutofillRules rules) {
        template.setAutofillJson((rules != null)? rules.getJson() : null);
    }

    /**
     * Query format handed to AutofillCompletionTextBinding; subclasses can override it.
     */
    protected String getAutofillQueryFormat() {
        return "text";
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<String> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(p -> new SimpleObjectProperty<>(p.getValue().getField(field.getUuid()).getStringValue()));
        // One provider is shared by every cell in the column, and it exists only when the
        // autocomplete bit is set.
        AutoCompletionSuggestionProvider suggestionProvider = isWithAutocomplete(field)? new AutoCompletionSuggestionProvider(ModelUtils.listStringContentByTemplate(field)) : null;
        column.setCellFactory(coll -> createTableCell(field, suggestionProvider));
        column.setOnEditCommit(TableUtils.<String>createOnEditHandler(library, field,
                (v, inst)-> {
                    // Table edits go through the same encryption path as card edits.
                    setTextToContent(inst, v);
                    if (suggestionProvider != null) {
                        // After each commit the stored values are reloaded through
                        // TasksUtils.runLater and passed to setValues, so newly entered text can
                        // be suggested.
                        TasksUtils.runLater(()-> ModelUtils.listStringContentByTemplate(field), suggestionProvider::setValues);
                    }
                }));
        return column;
    }

    protected TableCell<Entry, String> createTableCell(FieldTemplate field, AutoCompletionSuggestionProvider suggestionProvider) {
        // Single-line fields get a StringFieldTableCell holding the provider, which may be null;
        // all other fields get a MultiLineTextTableCell.
        return isSingleLine(field)? new StringFieldTableCell<>(suggestionProvider) : new MultiLineTextTableCell<>();
    }

}
