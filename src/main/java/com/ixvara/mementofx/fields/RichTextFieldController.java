/*
 * Field controller for rich-text values, where the field's string content holds HTML. The card
 * view renders that HTML in a WebViewFitContent. The table column strips it to plain text with
 * Jsoup. Editing uses a JavaFX HTMLEditor whose HTML is written back as the string content on
 * save. Sorting, grouping, edit validators and change listeners all report no support. The field
 * title is placed above the value. Field properties offer a default value plus the required,
 * unique and readonly flags.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.RichTextReportFormatter;
import com.ixvara.mementofx.ui.controls.DragNodeResizer;
import com.ixvara.mementofx.ui.controls.WebViewFitContent;
import com.ixvara.mementofx.ui.table.FieldTableColumn;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.web.HTMLEditor;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jsoup.Jsoup;

public class RichTextFieldController extends StringFieldAdvController {

@Override
    public String getTitle() {
        return "field.type.rich";
    }

    @Override
    public String getCode() {
        return "ft_rich_text";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.ABOVE;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        return new WebViewFitContent(getStringValue(field));
    }
    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<String> column = new FieldTableColumn<String>(field);
        // trimToEmpty turns a null string value into "", so Jsoup is never given null. wholeText
        // drops every tag but keeps the text's whitespace as stored instead of collapsing it. For
        // example, "<b>Hi</b>  there" shows as "Hi  there".
        column.setCellValueFactory(entryPropertyCellDataFeatures ->
                new ReadOnlyStringWrapper(Jsoup.parse(StringUtils.trimToEmpty(entryPropertyCellDataFeatures.getValue().getField(field.getUuid()).getStringValue())).wholeText()));
        return column;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        // The editor starts with the stored HTML and a preferred height of 250. It is then resized
        // by width rules and by dragging.
        HTMLEditor htmlEditor = new HTMLEditor();
        htmlEditor.setPadding(new Insets(1, 1, 5, 1));
        htmlEditor.setHtmlText(getStringValue(field));
        htmlEditor.setPrefHeight(250);
        // Space and Tab presses are consumed once they bubble up to the editor, so they do not
        // reach key handlers on enclosing nodes.
        htmlEditor.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.SPACE || keyEvent.getCode() == KeyCode.TAB) {
                keyEvent.consume();
            }
        });
        setEditWidth(field, htmlEditor);
        // The toolbars belong to the editor's skin, which does not exist yet while this method
        // runs. The lookup is therefore deferred with runLater. Each toolbar's maximum width is
        // bound to the parent's width minus a fixed margin, so it follows later resizes of the
        // parent.
        Platform.runLater(() -> htmlEditor.lookupAll("ToolBar").forEach(node -> ((ToolBar)node).maxWidthProperty().bind(parent.widthProperty().subtract(13))));
        DragNodeResizer.makeResizable(htmlEditor, false, true);
        return htmlEditor;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The node must be the HTMLEditor built by createCardEdit; any other node fails with a
        // ClassCastException.
        HTMLEditor htmlEditor = (HTMLEditor)node;
        field.getContent().setStringContent(htmlEditor.getHtmlText());
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty valid) {
        return false;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> onValueChange) {}
    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(final FieldTemplate template, final ILibraryFieldsGetter controller) {
        // The default value lives in the template's string content, and the setter writes edits
        // straight back into it.
        return new FieldPropertiesBuilder().add("defaultValue", String.class, template.getContent().getStringContent(), s -> template.getContent().setStringContent(s))
                .addRequired(template).addUnique(template).addReadonly(template).build();
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new RichTextReportFormatter();
    }
}
