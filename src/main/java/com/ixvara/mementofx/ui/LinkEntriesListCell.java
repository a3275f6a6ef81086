/*
 * Entry list cell that adds attribute lines under each entry's titles. The base cell builds the
 * row first; this subclass then asks the attribute callback for the entry's attribute fields and
 * inserts one label per non-empty value into the node with id "titlesLayout".
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.AttributeSource;
import com.ixvara.mementofx.fields.BooleanFieldController;

import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.jetbrains.annotations.NotNull;

public class LinkEntriesListCell extends EntriesListCell {
    Callback<AttributeSource.IAttributesHostObject, List<EntryField>> attributesSource;

    public LinkEntriesListCell(ListView<Entry> listView, EntriesListCellView.VisibleOptions visibleOptions, ContextMenu contextMenu, Callback<AttributeSource.IAttributesHostObject, List<EntryField>> attributesSource){
        // No entry is treated as a favorite, and the last base argument is null.
        super(visibleOptions, contextMenu, e -> false, null);
        this.attributesSource = attributesSource;
    }

    @Override
    protected void updateItem(Entry item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null) {
            List<EntryField> attrFields = attributesSource.call(item);
            // The box is added whenever fields are returned. Fields with empty values are skipped,
            // so the box can stay empty.
            if (attrFields.size()>0) {
                VBox attrVBox = new VBox();
                attrVBox.setId("attributes");
                ((Pane) getGraphic().lookup("#titlesLayout")).getChildren().add(attrVBox);

                for (EntryField attrField : attrFields) {
                    if (!attrField.isEmptyValue()) {
                        attrVBox.getChildren().add(createAttrLabel(attrField, attrField.getStringValue()));
                    }
                }
            }
        }
    }

    @NotNull
    private Label createAttrLabel(EntryField attrField, String strValue) {
        // When the template displays its title, the label reads "Pages: 120"; otherwise it reads
        // just "120".
        Label label = new Label((isDisplayAttributeTitle(attrField.getTemplate()) ? attrField.getTemplate().getTitle() + ": " : "") + strValue);
        label.setStyle("-fx-font-size:13");
        return label;
    }

    private boolean isDisplayAttributeTitle(FieldTemplate attrTemplate) {
        // Boolean fields never get the title prefix, even when the template asks for it.
        return attrTemplate.isDisplayTitle() && !(attrTemplate.getController() instanceof BooleanFieldController);
    }
}
