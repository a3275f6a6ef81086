/*
 * Edits a button field's JSON options through a form with an action choice, a URL field, a share
 * text area and a script editor with line numbers and Java highlighting. Each control's listener
 * reads the current options from the template's controller, changes one value and saves them back,
 * so every edit is stored at once and the template is the only shared state. Call `init` after
 * `initialize`: it sets that template and fills the controls, which fires those listeners. A field
 * menu inserts a reference to a chosen field into the editor that matches the selected action.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.ButtonActionType;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.mementofx.calc.CalcEvaluator;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.fields.ButtonFieldController;
import com.ixvara.mementofx.fields.ILibraryFieldsGetter;
import com.ixvara.mementofx.triggers.JavaHighlighting;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

public class ButtonFieldPropertiesController extends VBox implements Initializable {

  public ChoiceBox<ButtonActionType> buttonAction;
  public TextField openUrl;
  public TextArea shareText;
  public MenuButton addFieldButton;
  public CodeArea script;
  public BorderPane scriptPane;
  public FlowPane javaScriptLibraries;
  public Button addJavaScriptLibrary;
  public Button editJavaScriptLibrary;

  private FieldTemplate template;

  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {
    buttonAction.setConverter(new TitledObjectStringConverter<>());
    buttonAction.setItems(FXCollections.observableArrayList(ButtonActionType.values()));
    // The first action is selected before the listener below is attached, because that listener
    // calls `getOptions`, which would fail while `template` is still null.
    buttonAction.getSelectionModel().selectFirst();
    buttonAction.getSelectionModel().selectedItemProperty().addListener((observableValue, oldType, newType) -> {
        ButtonFieldController.ButtonFieldJsonOption options = getOptions();
        options.type = newType.name();
        saveOptions(options);
    });

    openUrl.textProperty().addListener((observableValue, oldValue, newValue) -> {
        ButtonFieldController.ButtonFieldJsonOption options = getOptions();
        options.url = newValue;
        saveOptions(options);
    });

    shareText.textProperty().addListener((observableValue, oldValue, newValue) -> {
        ButtonFieldController.ButtonFieldJsonOption options = getOptions();
        options.share = newValue;
        saveOptions(options);
    });

    // The script is kept as a `Trigger` serialized to a JSON string inside the options, so each
    // edit parses it, replaces the text and writes the whole trigger back as JSON.
    script.textProperty().addListener((observableValue, oldValue, newValue) -> {
        ButtonFieldController.ButtonFieldJsonOption options = getOptions();
        Trigger s = options.getScript();
        s.setScript(newValue);
        options.script = ModelUtils.gson.toJson(s);
        saveOptions(options);
    });

    // Each editor is shown and takes layout space only while its action is selected; non-script
    // actions hide the script pane the same way.
    openUrl.visibleProperty().bind(buttonAction.getSelectionModel().selectedItemProperty().isEqualTo(ButtonActionType.URL));
    openUrl.managedProperty().bind(openUrl.visibleProperty());
    shareText.visibleProperty().bind(buttonAction.getSelectionModel().selectedItemProperty().isEqualTo(ButtonActionType.SHARE));
    shareText.managedProperty().bind(shareText.visibleProperty());

    script.setParagraphGraphicFactory(LineNumberFactory.get(script));
    // Highlighting is recomputed over the whole text from offset 0, and only for changes whose
    // inserted content differs from the removed content.
    script.richChanges().filter(ch -> !ch.getInserted().equals(ch.getRemoved())).subscribe(change -> {
        script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText()));
    });

    scriptPane.visibleProperty().bind(buttonAction.getSelectionModel().selectedItemProperty().isEqualTo(ButtonActionType.SCRIPT));
    scriptPane.managedProperty().bind(scriptPane.visibleProperty());

    // Edit is shown once the pane holds more than two children, and Add only while Edit is hidden;
    // the labels added by `setJavaScriptLibraries` count toward that size.
    editJavaScriptLibrary.visibleProperty().bind(Bindings.size(javaScriptLibraries.getChildren()).greaterThan(2));
    editJavaScriptLibrary.managedProperty().bind(editJavaScriptLibrary.visibleProperty());
    addJavaScriptLibrary.visibleProperty().bind(editJavaScriptLibrary.visibleProperty().not());
    addJavaScriptLibrary.managedProperty().bind(addJavaScriptLibrary.visibleProperty());

    editJavaScriptLibrary.setOnAction(this::onEditJavaScriptLibraries);
    addJavaScriptLibrary.setOnAction(this::onEditJavaScriptLibraries);
  }

  /**
   * Both buttons open the same dialog, seeded with the current library list. If the dialog is
   * cancelled and returns an empty result, nothing is saved; otherwise the list is copied into the
   * trigger, saved, and the labels are redrawn.
   */
  private void onEditJavaScriptLibraries(ActionEvent actionEvent) {
    new SelectJSLibrariesDialog(getOptions().getScript().getJsLibs()).showAndWait().ifPresent(libs -> {
        ButtonFieldController.ButtonFieldJsonOption options = getOptions();
        Trigger s = options.getScript();
        s.setJsLibs(new ArrayList<>(libs));
        options.script = ModelUtils.gson.toJson(s);
        saveOptions(options);

        setJavaScriptLibraries(s);
    });
  }

  /**
   * `template` must be set first, because each `setText`, `select` and `replaceText` below fires a
   * listener that saves through it; null strings become empty via `trimToEmpty`.
   */
  public void init(ButtonFieldController.ButtonFieldJsonOption options, FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
      this.template = template;
      buttonAction.getSelectionModel().select(options.getActionType());
      openUrl.setText(StringUtils.trimToEmpty(options.url));
      shareText.setText(StringUtils.trimToEmpty(options.share));
      script.replaceText(StringUtils.trimToEmpty(options.getScript().getScript()));
      setJavaScriptLibraries(options.getScript());

      // `setAll` replaces earlier items, so calling `init` again does not duplicate the field
      // menu.
      addFieldButton.getItems().setAll(fieldsGetter.getFields().stream().map(t -> {
          MenuItem menuItem = new MenuItem(t.getTitle());
          menuItem.setOnAction(event -> addField(t));
          return menuItem;
      }).collect(Collectors.toList()));
  }

  /**
   * Only `Label` children are removed, so other nodes in the pane stay. Each library is then shown
   * by its file name alone, without its directory.
   */
  private void setJavaScriptLibraries(Trigger trigger) {
    javaScriptLibraries.getChildren().removeIf(n -> n instanceof Label);
    trigger.getJsLibs().stream().map(l -> new Label(FilenameUtils.getName(l))).forEach(l -> javaScriptLibraries.getChildren().add(l));
  }

  /**
   * The reference replaces the selection, or is inserted at the caret, in the editor for the
   * current action; any other action inserts nothing.
   */
  private void addField(FieldTemplate t) {
    ButtonActionType action = buttonAction.getSelectionModel().getSelectedItem();
    if (action == ButtonActionType.SHARE) {
        shareText.replaceSelection(getVariableSyntax(t));
    } else if (action == ButtonActionType.URL) {
        openUrl.replaceSelection(getVariableSyntax(t));
    } else if (action == ButtonActionType.SCRIPT) {
        script.replaceSelection(getScriptSyntax(t));
    }
  }

  /**
   * Builds `#{name}`, with the field title passed through `CalcEvaluator.escapeVariableName`.
   */
  private String getVariableSyntax(FieldTemplate t) {
      return "#{"+ CalcEvaluator.escapeVariableName(t.getTitle()) +"}";
  }

  /**
   * The title goes between single quotes as it stands, for example a field titled Price gives
   * `field('Price')`.
   */
  private String getScriptSyntax(FieldTemplate t) {
    return "field('"+ t.getTitle()+"')";
  }

  /**
   * Options are fetched from the template's controller on every call, and no copy is kept in this
   * class.
   */
  private ButtonFieldController.ButtonFieldJsonOption getOptions() {
    return (ButtonFieldController.ButtonFieldJsonOption) template.getController().getJsonOptions(template);
  }

  private void saveOptions(ButtonFieldController.ButtonFieldJsonOption options ) {
    template.getController().saveJsonOptions(template, options);
  }
}
