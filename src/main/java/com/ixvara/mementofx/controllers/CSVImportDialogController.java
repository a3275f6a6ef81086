/*
 * Builds the table that maps each column of a CSV file to a field for import. Each header column
 * becomes a ColumnImportDescriptor, which pairs the column with the field template whose title
 * matches it and with a sample value taken from the chosen start line. The descriptor's parser
 * follows its template, and its preview is recomputed whenever the parser, the sample value or the
 * parser options change. Choosing a preset or another file rebuilds every row from the file.
 * Editing the start line only refreshes the sample values of the existing rows, so mappings the
 * user has picked stay in place.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

public class CSVImportDialogController extends CSVDialogControllerBase {

    private static final Logger log = Logger.getLogger(CSVImportDialogController.class.getName());

    public TextField startLine;
    public TableColumn csvColumn;
    public TableColumn<ColumnImportDescriptor, FieldTemplate> fieldColumn;
    public TableColumn previewColumn;
    public TableView<ColumnImportDescriptor> fieldsTable;

    /**
     * Backing list of the table rows. A rebuild replaces its whole content with setAll, while a
     * start-line change updates the rows in place.
     */
    private ObservableList<ColumnImportDescriptor> importDescriptors = FXCollections.observableArrayList();

    public CSVImportDialog.ImportOptions getImportOptions() {
        // The table items are importDescriptors, which initialize sets, so the import receives the
        // rows with any templates the user has reassigned.
        return new CSVImportDialog.ImportOptions(file, getCurrentCSVFormat(), getStartLine(), fieldsTable.getItems());
    }

    @Override
    public void init(LocalLibrary library, File file) {
        super.init(library, file);

        // The author field is offered only when isOwner returns true. It is appended after
        // super.init, so it joins the list that the field combo box uses for its choices.
        if (library.isOwner()) {
            fields.add(createAuthorField(library));
        }
    }

    private FieldTemplate createAuthorField(LocalLibrary library) {
        return new FieldTemplate("author", CommonStrings.getString("field.author.title"), new StringFieldController(), library.getUuid());
    }

    @Override
    protected Predicate<FieldTemplate> filterField() {
        // Keeps only templates whose controller implements IImportedField and that getLam reports
        // as editable. ColumnImportDescriptor.getParser later casts the controller to
        // IImportedField.
        return t->(t.getController() instanceof IImportedField)
                && getLam().isFieldEditable(t);
    }

    @Override
    protected void onPresetSelection() {
        updateFieldTable();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        csvColumn.setCellValueFactory(new PropertyValueFactory<>("column"));
        fieldColumn.setCellValueFactory(new PropertyValueFactory<ColumnImportDescriptor, FieldTemplate>("template"));
        previewColumn.setCellValueFactory(new PropertyValueFactory<>("preview"));

        // The combo box offers the same fields list that findTemplateForColumn searches, and the
        // converter shows each template's full title.
        fieldColumn.setCellFactory(ComboBoxTableCell.forTableColumn(TextUtils.creteNullSafeStringConverter(FieldTemplate::getFullTitle), fields));
        fieldColumn.setOnEditCommit(t->{
            // The edit is written into the row's template property, which re-evaluates the parser
            // and preview bindings. The options pane is then rebuilt so it matches the new parser.
            ColumnImportDescriptor descriptor = t.getTableView().getItems().get(t.getTablePosition().getRow());
            ((SimpleObjectProperty)descriptor.templateProperty()).set(t.getNewValue());
            optionFieldParserOptions(descriptor);
        });

        fieldsTable.setItems(importDescriptors);
        startLine.textProperty().addListener((observableValue, oldValue, newValue) -> {
            if (!StringUtils.isEmpty(newValue)) {
                updateColumnValues();
            }
        });

        // Selecting a row shows that row's parser options, and a cleared selection (null) just
        // empties the pane.
        fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            optionFieldParserOptions(newValue);
        });
    }

    private void optionFieldParserOptions(ColumnImportDescriptor descriptor) {
        // The pane is cleared first so it only ever shows one row's options. If there is no
        // template, no parser, or the parser returns a null node, the pane stays empty.
        fieldFormatterOptions.getChildren().clear();
        if (descriptor != null && descriptor.parser.get() != null) {
            Node node = descriptor.parser.get().createParserOptionsNode(descriptor.parserOptions, this);
            if (node != null) {
                fieldFormatterOptions.getChildren().add(node);
            }
        }
    }

    private void updateFieldTable() {
        importDescriptors.setAll(createImportDescriptors());
    }

    /**
     * Re-reads the file at the new start line but keeps each existing row and its chosen template,
     * changing only the sample value.
     */
    private void updateColumnValues() {
        // column values may be null, which Collectors.toMap does not accept
        Map<String, String> newColumnValues = createImportDescriptors().stream().collect(HashMap::new, (m, d) -> m.put(d.getColumn(), d.getColumnValue()), HashMap::putAll);
        // Rows are matched to the fresh read by column name. A column missing from the new read
        // gets a null value.
        importDescriptors.forEach(d->{
            d.columnValue.set(newColumnValues.get(d.getColumn()));
        });
    }

    private List<ColumnImportDescriptor> createImportDescriptors() {
        CSVFormat csvFormat = getCurrentCSVFormat();

        // BOMInputStream drops a leading byte order mark, so it does not end up in the first
        // header name.
        try (InputStreamReader fileReader = new InputStreamReader(new BOMInputStream(Files.newInputStream(file.toPath())), StandardCharsets.UTF_8)) {
            CSVParser parser = csvFormat.parse(fileReader);
            CSVRecord record = getPreviewRecord(parser);
            // The header map supplies the column names. Any exception while reading or parsing is
            // printed and yields an empty table.
            return createImportDescriptors(parser.getHeaderMap(), record);

        } catch (Exception e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Steps through the records until the start-line-th one is reached. For example, a start line
     * of 3 counts line down as 2, 1, 0 and stops at the third record. A value of 1 or less stops
     * at the first record. A file with fewer records returns its last one, and a file with no
     * records returns null.
     */
    private CSVRecord getPreviewRecord(CSVParser parser) {
        int line = getStartLine();
        CSVRecord record = null;
        Iterator<CSVRecord> iterator = parser.iterator();
        while(iterator.hasNext()) {
            record = iterator.next();
            if (--line <= 0) {
                break;
            }
        }
        return record;
    }

    /**
     * Empty or non-numeric text gives 1.
     */
    private int getStartLine() {
        try {
            return Integer.parseInt(startLine.getText());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private List<ColumnImportDescriptor> createImportDescriptors(Map<String, Integer> headers, CSVRecord record) {
        // Creates one descriptor per header name. The sample value is null when there is no
        // preview record or when that record does not set the column, for example when the row is
        // shorter than the header.
        return headers.keySet().stream().map(integer -> new ColumnImportDescriptor(integer, findTemplateForColumn(integer),
                record != null && record.isSet(integer) ? record.get(integer) : null)).collect(Collectors.toList());
    }

    private FieldTemplate findTemplateForColumn(String column) {
        // Matching ignores case, so a column "title" maps to a template titled "Title". If no
        // template matches, the result is null and the row starts unmapped.
        return fields.stream().filter(t -> t.getFullTitle().equalsIgnoreCase(column)).findFirst().orElse(null);
    }

    @Override
    public void changeFile(ActionEvent actionEvent) {
        File newFile = CSVImportDialog.selectCSVFile(filepath.getScene().getWindow());
        // A null result from the file chooser leaves the file and the table unchanged.
        if (newFile != null) {
            file = newFile;
            filepath.setText(file.getPath());
            updateFieldTable();
        }
    }

    /**
     * One table row. PropertyValueFactory reads its column, template and preview values by these
     * property names.
     */
    public static class ColumnImportDescriptor {
        private final SimpleStringProperty column;
        private final SimpleObjectProperty<FieldTemplate> template;
        private final SimpleStringProperty columnValue;
        private final SimpleStringProperty preview = new SimpleStringProperty();
        private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> parserOptions = new SimpleObjectProperty<>();
        private final SimpleObjectProperty<IFieldParser> parser = new SimpleObjectProperty<>();

        public ColumnImportDescriptor(String column, FieldTemplate template, String columnValue) {
            this.column = new SimpleStringProperty(column);
            this.template = new SimpleObjectProperty<>(template);
            this.columnValue = new SimpleStringProperty(columnValue);
            // This listener is registered before parser is bound. Binding changes parser from null
            // to its first value, which fires the listener and loads that parser's default
            // options.
            parser.addListener((observable, oldValue, newValue) -> {
                parserOptions.set(newValue != null ? newValue.getDefaultParserOptions() : null);
            });

            // The parser is null while there is no template, and it is recomputed only when the
            // template changes.
            parser.bind(Bindings.createObjectBinding(() -> isHaveField() ? getParser() : null, this.template));
            preview.bind(Bindings.createStringBinding(this::parsePreview, parser, this.columnValue, parserOptions));
        }

        public boolean isHaveField() {
            return template.get() != null;
        }

        public boolean isAttribute() {
            return template.get() instanceof LinkToEntryFieldController.FieldAttributeTemplate;
        }

        /**
         * With no template the preview is null. An empty value shows the default field's text.
         * Attribute templates parse into a list, which is joined as "a, b". A parse failure is
         * logged, and its message becomes the preview text.
         */
        private String parsePreview() {
            if (!isHaveField()) {
                return null;
            }
            EntryField field = EntryField.createDefault(template.get());
            if (StringUtils.isEmpty(columnValue.get())) {
                return field.getStringValue();
            } else {
                try {
                    if (isAttribute()) {
                        List<EntryField> attributes = parser.get().parseArray(template.get(), columnValue.get(), parserOptions.get());
                        return attributes.stream().map(EntryField::getStringValue).collect(Collectors.joining(", "));
                    } else {
                        parser.get().parse(field, columnValue.get(), parserOptions.get());
                        return field.getStringValue();
                    }
                } catch (IFieldParser.FieldParseException e) {
                    log.log(Level.WARNING, "Can't parse field " + template.get().getTitle() + " from column " + column.get(), e);
                    return e.getMessage();
                }
            }
        }

        public IFieldFormatter.IFieldFormatterOptions getParserOptions() {
            return parserOptions.get();
        }

        public IFieldParser getParser() {
            // Requires a non-null template; the parser binding calls this only when isHaveField is
            // true.
            return ((IImportedField) template.get().getController()).getFieldParser();
        }

        public String getColumn() {
            return column.get();
        }

        public String getColumnValue() {
            return columnValue.get();
        }

        public SimpleObjectProperty<FieldTemplate> templateProperty() {
            return template;
        }

        public SimpleStringProperty previewProperty() {
            return preview;
        }
    }
}
