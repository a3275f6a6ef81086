/*
 * Script widget options editor. init shows the trigger's script in a highlighted code area, fills
 * a menu that inserts field references and shows the JavaScript libraries as labels in a flow
 * pane. Text edits only refresh highlighting. Editing libraries replaces the trigger's list,
 * rebuilds the labels and stores the list as the pane's user data.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.triggers.JavaHighlighting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

public class EditScriptWidgetOptionsController extends VBox {
    public MenuButton addFieldButton;
    public CodeArea script;
    public Button addJavaScriptLibrary;
    public Button editJavaScriptLibrary;
    public FlowPane javaScriptLibraries;

    private Trigger trigger;

    public void init(List<FieldTemplate> fields, Trigger trigger) {
        this.trigger = trigger;
        script.setParagraphGraphicFactory(LineNumberFactory.get(script));
        // Changes where inserted equals removed text are ignored, which keeps restyling from
        // looping back into highlighting.
        script.richChanges().filter((ch) -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe((change) -> script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText())));

        // Both buttons open the same library dialog; only one of them is visible at a time.
        editJavaScriptLibrary.setOnAction(this::onEditJavaScriptLibraries);
        addJavaScriptLibrary.setOnAction(this::onEditJavaScriptLibraries);

        // Edit shows when the pane has more than two children, counting non-label nodes as well as
        // library labels; binding managed to visible makes a hidden button take no space.
        editJavaScriptLibrary.visibleProperty().bind(Bindings.size(javaScriptLibraries.getChildren()).greaterThan(2));
        editJavaScriptLibrary.managedProperty().bind(editJavaScriptLibrary.visibleProperty());
        addJavaScriptLibrary.visibleProperty().bind(editJavaScriptLibrary.visibleProperty().not());
        addJavaScriptLibrary.managedProperty().bind(addJavaScriptLibrary.visibleProperty());

        // A null script becomes empty text, and surrounding whitespace is trimmed.
        script.replaceText(StringUtils.trimToEmpty(trigger.getScript()));

        addFieldButton.getItems().setAll(fields.stream().map((t) -> {
            MenuItem menuItem = new MenuItem(t.getTitle());
            menuItem.setOnAction((event) -> addField(t));
            return menuItem;
        }).collect(Collectors.toList()));

        setJavaScriptLibraries(trigger);
    }

    private void addField(FieldTemplate t) {
        // Replaces the selection, or inserts at the caret. Example: a field titled Price inserts
        // field('Price').
        script.replaceSelection("field('" + t.getTitle() + "')");
    }

    private void onEditJavaScriptLibraries(ActionEvent actionEvent) {
        new SelectJSLibrariesDialog(trigger.getJsLibs()).showAndWait().ifPresent((libs) -> {
            // A copy of the chosen list is stored, then the labels are rebuilt from it.
            trigger.setJsLibs(new ArrayList<>(libs));
            setJavaScriptLibraries(trigger);
        });
    }

    private void setJavaScriptLibraries(Trigger trigger) {
        // Only labels are removed, so other children in the pane, such as the buttons, stay in
        // place.
        javaScriptLibraries.getChildren().removeIf((n) -> n instanceof Label);
        trigger.getJsLibs().stream().map((l) -> new Label(FilenameUtils.getName(l))).forEach((l) -> javaScriptLibraries.getChildren().add(l));
        // The user data holds the trigger's current library list.
        javaScriptLibraries.setUserData(trigger.getJsLibs());
    }
}
