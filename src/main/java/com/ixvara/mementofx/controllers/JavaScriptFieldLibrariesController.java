/*
 * Edits the list of script libraries attached to a field template. init loads the list from the
 * template's calc options and shows each entry by its file name. After every change it calls the
 * saver with the whole list, so picks from the selection dialog are saved through that listener.
 * Entries that start with http can be fetched again with the refresh action.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.dialogs.SelectJSLibrariesDialog;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.ScriptDownloader;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.layout.VBox;

public class JavaScriptFieldLibrariesController extends VBox {
    public ListView<String> javaScriptLibraries;

    public void init(FieldTemplate template, Consumer<List<String>> saver) {
        // The template's controller must be a ScriptFieldControllerBase, or the cast in
        // getCalcOptions throws ClassCastException.
        javaScriptLibraries.setItems(FXCollections.observableArrayList(getCalcOptions(template).getLibs()));
        javaScriptLibraries.setCellFactory(TextFieldListCell.forListView(TextUtils.creteStringConverter(FilenameUtils::getName)));
        // The saver receives the live item list, not a copy. setAll in onAddJS fires one change,
        // so it triggers one save.
        javaScriptLibraries.getItems().addListener((ListChangeListener<? super String>) c -> saver.accept(javaScriptLibraries.getItems()));
    }

    private CalcOptions getCalcOptions(FieldTemplate template) {
        return ((ScriptFieldControllerBase)template.getController()).getCalcOptions(template);
    }

    public void onAddJS(ActionEvent actionEvent) {
        new SelectJSLibrariesDialog(javaScriptLibraries.getItems())
                .showAndWait()
                .ifPresent(libs -> javaScriptLibraries.getItems().setAll(libs));
    }

    public void onRefreshJS(ActionEvent actionEvent) {
        ScriptDownloader scriptDownloader = new ScriptDownloader();
        // Only entries that start with http are refreshed; local paths are skipped. One downloader
        // instance handles every entry.
        javaScriptLibraries.getItems()
                .stream()
                .filter(l -> l.startsWith("http"))
                .forEach(scriptDownloader::refresh);
    }
}
