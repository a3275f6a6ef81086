/*
 * Export dialog: it builds one table row for each visible field of a preview entry, plus one row
 * for each attribute of a link-to-entry field. Each row pairs an editable CSV column name with its
 * field and a live preview of the formatted value. Selecting a row shows that row's exporter
 * options in the options pane. `getExportOptions` packages the current format, the file and these
 * rows.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;

public class CSVExportDialogController extends CSVDialogControllerBase {

  public TableColumn<CSVExportDialogController.ColumnExportDescriptor, FieldTemplate> fieldColumn;
  public TableColumn csvColumn;
  public TableColumn previewColumn;
  public TableView<CSVExportDialogController.ColumnExportDescriptor> fieldsTable;

  private ObservableList<CSVExportDialogController.ColumnExportDescriptor> exportDescriptors = FXCollections.observableArrayList();

  public CSVExportDialog.ExportOptions getExportOptions() {
    return new CSVExportDialog.ExportOptions(getCurrentCSVFormat(), file, exportDescriptors);
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    super.initialize(location, resources);

    // `PropertyValueFactory` resolves "column", "template" and "preview" to the descriptor's
    // `columnProperty`, `templateProperty` and `previewProperty` methods.
    csvColumn.setCellValueFactory(new PropertyValueFactory<>("column"));
    csvColumn.setCellFactory(TextFieldTableCell.forTableColumn());

    fieldColumn.setCellValueFactory(new PropertyValueFactory<>("template"));
    fieldColumn.setCellFactory(TextFieldTableCell.forTableColumn(FieldTemplate.stringConverter));
    previewColumn.setCellValueFactory(new PropertyValueFactory<>("preview"));

    fieldsTable.setItems(exportDescriptors);
    fieldsTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      // When the selection is cleared the value is null, which only empties the options pane.
      optionFieldFormatterOptions(newValue);
    });
  }

  /**
   * Rows are appended in sorted field order, and each link field's attribute rows come right after
   * it; earlier rows are not cleared.
   */
  public void setPreviewEntry(Entry previewEntry) {
    previewEntry.getFields().stream().filter(f -> getLam().isFieldVisible(f)).sorted().forEach(f -> {
      exportDescriptors.add(new ColumnExportDescriptor(f));
      if (f.getController() instanceof LinkToEntryFieldController) {
        LinkToEntryFieldController ctl = (LinkToEntryFieldController)f.getController();
        ctl.getAttributeTemplates(f.getTemplate()).forEach(a -> {
          exportDescriptors.add(new ColumnExportDescriptor(f, a));
        });
      }
    });
  }

  private void optionFieldFormatterOptions(ColumnExportDescriptor descriptor) {
    fieldFormatterOptions.getChildren().clear();
    if (descriptor != null) {
      // The exporter's node receives this row's options property, so changes made through it
      // update the preview binding.
      Node node = descriptor.getExporter().createParserOptionsNode(descriptor.formatterOptions, this);
      if (node != null) {
        fieldFormatterOptions.getChildren().add(node);
      }
    }
  }

  @Override
  protected Predicate<FieldTemplate> filterField() {
    return t -> {
      return getLam().isFieldVisible(t);
    };
  }

  /**
   * Describes one CSV column: a field's own value when `attr` is null, or one attribute of a
   * linked field otherwise.
   */
  public static class ColumnExportDescriptor {
    private final SimpleStringProperty column;
    private final SimpleObjectProperty<FieldTemplate> template;
    private final SimpleObjectProperty<EntryField> field;
    private final SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> formatterOptions;
    private final SimpleStringProperty preview = new SimpleStringProperty();
    private final FieldTemplate attr;

    public ColumnExportDescriptor(EntryField field) {
      this.template = new SimpleObjectProperty<>(field.getTemplate());
      this.field = new SimpleObjectProperty<>(field);
      this.column = new SimpleStringProperty(field.getTemplate().getTitle());
      this.formatterOptions = new SimpleObjectProperty<>(getExporter().getDefaultParserOptions());
      // The preview is recomputed whenever the options or the field change; an empty value
      // previews as "".
      this.preview.bind(Bindings.createStringBinding(() -> {
        return this.field.get().isEmptyValue() ? "" : getExporter().format(this.field.get(), formatterOptions.get());
      }, formatterOptions, this.field));
      this.attr = null;
    }

    public ColumnExportDescriptor(EntryField field, final FieldTemplate attr) {
      this.template = new SimpleObjectProperty<>(field.getTemplate());
      this.field = new SimpleObjectProperty<>(field);
      // The column is named field and attribute joined by a colon, for example "Author:Name".
      this.column = new SimpleStringProperty(field.getTemplate().getTitle() + ":" + attr.getTitle());
      this.attr = attr;
      this.formatterOptions = new SimpleObjectProperty<>(getExporter().getDefaultParserOptions());
      this.preview.bind(Bindings.createStringBinding(() -> {
        if (this.field.get().isEmptyValue()) {
          return "";
        }

        // The attribute values from the linked field are formatted one by one and joined with
        // commas, with empty ones as blanks, for example "a,,c".
        return ((LinkToEntryFieldController) field.getController()).getAttributeFields(this.field.get(), attr)
            .stream().map(a -> a.isEmptyValue() ? "" : getExporter().format(a, formatterOptions.get()))
            .collect(Collectors.joining(","));
      }, formatterOptions, this.field));
    }

    /**
     * An attribute column uses the attribute's exporter rather than the link field's own.
     */
    private IFieldExporter getExporter() {
      return attr != null ? attr.getController().getExporter() : template.get().getController().getExporter();
    }

    public SimpleObjectProperty<FieldTemplate> templateProperty() {
      return template;
    }

    public SimpleStringProperty previewProperty() {
      return preview;
    }

    public SimpleStringProperty columnProperty() {
      return column;
    }

    public boolean isAttr() {
      return attr != null;
    }

    public FieldTemplate getAttr() {
      return attr;
    }

    public IFieldFormatter.IFieldFormatterOptions getFormatterOptions() {
      return formatterOptions.get();
    }

    public SimpleObjectProperty<IFieldFormatter.IFieldFormatterOptions> formatterOptionsProperty() {
      return formatterOptions;
    }
  }
}
