/*
 * Collects the details needed to share a template. init receives the title, icon and JSON body,
 * and the form adds a description, a category and a language. getTemplateItem gathers all of these
 * into one ShareTemplateItem. getDisableOK lets the hosting dialog keep its OK action disabled
 * until both the title and the description have text.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

public class ShareTemplateController extends GridPane implements Initializable {
    public TextField title;
    public TextArea desc;
    public ChoiceBox<Integer> category;
    public ChoiceBox<Locale> lang;
    /**
     * A single instance lives as long as the controller, and both init and getTemplateItem fill
     * it.
     */
    private ShareTemplateItem templateItem = new ShareTemplateItem();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Categories are the integers 0 to 14, each shown through the resource key "catalog.cat."
        // plus its number; for example, 3 shows the text stored under "catalog.cat.3". Category 0
        // starts selected.
        category.getItems().setAll(IntStream.range(0, 15).boxed().collect(Collectors.toList()));
        category.setConverter(TextUtils.creteStringConverter(o -> CommonStrings.getString("catalog.cat." + o)));
        category.getSelectionModel().select(0);

        // Every locale the JVM reports is offered, labelled by its display name, with the default
        // locale preselected.
        lang.getItems().setAll(Locale.getAvailableLocales());
        lang.setConverter(TextUtils.creteStringConverter(locale -> locale.getDisplayName()));
        lang.getSelectionModel().select(Locale.getDefault());
    }

    public void init(String title, String icon, String jsonBody) {
        this.title.setText(title);
        templateItem.setIcon(icon).setBodyJson(jsonBody);
    }

    public BooleanBinding getDisableOK() {
        return Bindings.or(title.textProperty().isEmpty(), desc.textProperty().isEmpty());
    }

    public ShareTemplateItem getTemplateItem() {
        // Copies the current form values into the shared item and returns that same object. Only
        // the language code of the chosen locale is kept, for example "en" for an English locale.
        return templateItem.setTitle(title.getText()).setCat(category.getValue()).setDesc(desc.getText()).setLang(lang.getValue().getLanguage());
    }

    /**
     * A plain holder whose setters return this so that calls can be chained; cat is 0 until it is
     * set.
     */
    public static class ShareTemplateItem {
        private String title;
        private String desc;
        private String icon;
        private String lang;
        private int cat;
        private String bodyJson;

        public ShareTemplateItem setTitle(String title) {
            this.title = title;
            return this;
        }

        public ShareTemplateItem setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public ShareTemplateItem setLang(String lang) {
            this.lang = lang;
            return this;
        }

        public ShareTemplateItem setCat(int cat) {
            this.cat = cat;
            return this;
        }

        public ShareTemplateItem setBodyJson(String bodyJson) {
            this.bodyJson = bodyJson;
            return this;
        }

        public ShareTemplateItem setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getIcon() {
            return icon;
        }

        public String getLang() {
            return lang;
        }

        public int getCat() {
            return cat;
        }

        public String getBodyJson() {
            return bodyJson;
        }
    }
}
