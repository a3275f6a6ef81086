/*
 * Autofill source editor backed by a script trigger. init parses the trigger from the source's
 * rules options JSON, puts its script into a code area and lists its JavaScript libraries. Every
 * real text edit re-highlights the code, stores the script in the trigger and serializes the whole
 * trigger back into the rules options. Library changes are saved the same way. Refresh downloads
 * again only the libraries whose path starts with "http", and Run opens a test dialog for the
 * current rules.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.dialogs.TestScriptDataSourceDialog;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.triggers.JavaHighlighting;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;

import org.apache.commons.lang3.StringUtils;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

public class EditScriptAutofillController extends EditAutofillController {

    public CodeArea script;
    public ListView<String> javaScriptLibraries;

    private Trigger trigger;

    @Override
    public void init(EditLibraryFieldsController.AutofillSourceItem source, List<FieldTemplate> templates) {
        super.init(source, templates);
        // The trigger is kept as a field because each edit changes it and writes it back as JSON.
        trigger = new Gson().fromJson(source.rules.getOptionsJson(), Trigger.class);

        script.setParagraphGraphicFactory(LineNumberFactory.get(script));

        // Changes whose inserted text equals the removed text are skipped, so restyling does not
        // re-trigger highlighting and saving.
        script.richChanges().filter((ch) -> !ch.getInserted().equals(ch.getRemoved()))
                .subscribe((change) ->{
                    script.setStyleSpans(0, JavaHighlighting.computeHighlighting(script.getText()));
                    trigger.setScript(script.getText());
                    saveScript();
                });

        // Loading comes after the subscription, so a non-empty script fires it once and is saved;
        // a null script is shown as empty text.
        script.replaceText(0, script.getLength(), StringUtils.stripToEmpty(trigger.getScript()));

        // Only the file name part of each library path is displayed.
        javaScriptLibraries.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(FilenameUtils::getName)));
        javaScriptLibraries.setItems(FXCollections.observableArrayList(trigger.getJsLibs()));
    }

    private void saveScript() {
        getSourceItem().setRulesOptions(new Gson().toJson(trigger));
    }

    public void onAddJS(ActionEvent actionEvent) {
        // The dialog starts from the listed libraries; cancelling leaves the trigger unchanged.
        new SelectJSLibrariesDialog(javaScriptLibraries.getItems()).showAndWait().ifPresent((libs) -> {
            trigger.setJsLibs(new ArrayList<>(libs));
            javaScriptLibraries.getItems().setAll(libs);
            saveScript();
        });
    }

    public void onRefreshJS(ActionEvent actionEvent) {
        ScriptDownloader scriptDownloader = new ScriptDownloader();
        // Entries not starting with "http" are skipped.
        javaScriptLibraries.getItems().stream().filter((l) -> l.startsWith("http")).forEach(scriptDownloader::refresh);
    }

    public void onRunButton(ActionEvent actionEvent) {
        new TestScriptDataSourceDialog(getSourceItem().rules, getSourceItem().template.getLibUUID()).showAndWait();
    }
}
