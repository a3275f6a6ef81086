/*
 * Shared base for CSV dialogs: it holds the chosen file, the library's fields and a format built
 * from a preset or from the delimiter and quote boxes. Choosing a preset fills the boxes, while
 * typing in either box switches to the last preset. The `presetSelection` flag keeps those two
 * paths from triggering each other. `init` must run before `getLam`, since it creates the access
 * manager.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.csv.CSVFormatPreset;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.apache.commons.csv.CSVFormat;

public abstract class CSVDialogControllerBase extends VBox implements Initializable {

  public AnchorPane fieldFormatterOptions;
  public TextField filepath;
  public ChoiceBox<CSVFormatPreset> preset;
  public ComboBox delimiter;
  public ComboBox quote;

  /**
   * True while a preset's values are being copied into the boxes, so the editor listeners do not
   * treat that copy as a user edit.
   */
  private boolean presetSelection = false;

  protected File file;
  protected ObservableList<FieldTemplate> fields = FXCollections.observableArrayList();

  private LibraryAccessManager lam;

  public void init(LocalLibrary library, File file) {
    this.lam = new LibraryAccessManager(library);
    this.file = file;

    // Fields are sorted and then filtered by the subclass predicate. The attribute templates of a
    // link-to-entry field follow it directly and are not filtered.
    ModelUtils.getFields(library.getUuid()).stream().sorted().filter(filterField()).forEach(t -> {
      fields.add(t);
      if (t.getController() instanceof LinkToEntryFieldController) {
        fields.addAll(((LinkToEntryFieldController)t.getController()).getAttributeTemplates(t));
      }
    });

    filepath.setText(file.getPath());
  }

  public LibraryAccessManager getLam() {
    return lam;
  }

  protected abstract Predicate<FieldTemplate> filterField();

  public void changeFile(ActionEvent actionEvent) {
    File newFile = CSVExportDialog.selectCSVFile(filepath.getScene().getWindow());
    if (newFile != null) {
      this.file = newFile;
      filepath.setText(file.getPath());
    }
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    preset.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue != null && newValue.getFormat() != null) {
        presetSelection = true;
        char delimiterChar = newValue.getFormat().getDelimiter();
        // A tab delimiter is shown as the word "Tab", matching the list item and `getDelimiter`.
        delimiter.setValue(delimiterChar == '\t' ? "Tab" : delimiterChar);
        quote.setValue(newValue.getFormat().getQuoteCharacter());
        presetSelection = false;

        onPresetSelection();
      }
    });

    delimiter.setItems(FXCollections.observableArrayList(",", ";", "Tab"));
    quote.setItems(FXCollections.observableArrayList("\"", "'"));
    preset.setItems(CSVFormatPreset.list);
    quote.getEditor().textProperty().addListener((observable, oldValue, newValue) -> selectCustomPreset());
    delimiter.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
      selectCustomPreset();
      if (newValue.length() == 0) {
        // An emptied delimiter box is set back to "," on a later pass of the FX queue, not inside
        // the change notification.
        Platform.runLater(() -> delimiter.getEditor().setText(","));
      }
    });

    // Deferred, so the first preset is selected after `initialize` returns, including the rest of
    // a subclass's `initialize`.
    Platform.runLater(() -> preset.getSelectionModel().select(0));
  }

  /**
   * "Tab" in any letter case gives a tab character; otherwise the first character is used, for
   * example ";;" gives ';', and an empty box gives ','.
   */
  private char getDelimiter() {
    String text = delimiter.getEditor().getText();
    if ("tab".equalsIgnoreCase(text)) {
      return '\t';
    }
    return text.length() > 0 ? text.charAt(0) : ',';
  }

  private Character getQuote() {
    String text = quote.getEditor().getText();
    // An empty box gives null, and Commons CSV treats a null quote as no quoting.
    return text.length() > 0 ? text.charAt(0) : null;
  }

  protected CSVFormat getCurrentCSVFormat() {
    // A preset that has a format is used as it is; a preset with a null format is built from the
    // boxes. `withHeader()` with no names is applied in both cases.
    CSVFormat format = preset.getSelectionModel().getSelectedItem().getFormat();
    if (format == null) {
      format = CSVFormat.DEFAULT.withDelimiter(getDelimiter()).withQuote(getQuote());
    }
    return format.withHeader();
  }

  private void selectCustomPreset() {
    // The preset listener copies values only from presets that have a format.
    if (presetSelection) return;
    preset.getSelectionModel().selectLast();
    onPresetSelection();
  }

  protected void onPresetSelection() {}

  public File getFile() {
    return file;
  }
}
