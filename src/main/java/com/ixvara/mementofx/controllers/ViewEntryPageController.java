/*
 * Lays out an entry's fields as title and value rows, for viewing or bulk editing. setEntry resets
 * state and adds one row for each field that passes its filters. addField tracks a current pane,
 * so fields after a subheader are nested inside that subheader's section. In bulk edit each title
 * is a checkbox whose selected property is kept by field uuid for getBulkIncludeFields. The entry
 * comes from a function taking a boolean: it is called with false while building and with true by
 * card supervisors. addRelatedEntries also reads that function, so setEntry must run first.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.SubheaderFieldController;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class ViewEntryPageController extends AnchorPane {
    public static final int _TITLE_LABEL_WIDTH = 100;
    public static final int _TITLE_LABEL_SPACE = 20;
    public static final int VALUE_LABEL_LEFT_MARGIN = 120;

    @FXML VBox fieldsContainer;

    private EntryLayoutBuilder.IEntryFieldBuilder      fieldBuilder;
    private Function<Boolean,Entry>                    entry;
    private boolean                                    bulkEdit;

    private Map<String, BooleanProperty>               bulkIncludeFields = new HashMap<>();
    private Pane                                       currentPane;

    private int                                        titleLabelWidth = _TITLE_LABEL_WIDTH;
    /**
     * Title width is set by each setEntry call; the spacing keeps its default.
     */
    private int                                        titleLabelSpace = _TITLE_LABEL_SPACE;

    public Map<String,Node> setEntry(Function<Boolean,Entry> entry, EntryPages.EntryPage page, EntryLayoutBuilder.IEntryFieldBuilder fieldBuilder, boolean bulkEdit, int titleLabelWidth) {
        this.bulkEdit = bulkEdit;
        this.titleLabelWidth = titleLabelWidth;
        this.entry = entry;
        this.fieldBuilder = fieldBuilder;
        // Clearing first lets the controller be reused for another entry, and currentPane restarts
        // at the top level.
        bulkIncludeFields.clear();
        fieldsContainer.getChildren().clear();
        currentPane = fieldsContainer;

        // A field is kept when four conditions hold: the builder accepts it, its template says it
        // is visible, it supports bulk edit when in bulk mode, and, if a page is given, its
        // template number is among the page's indexes. Each kept field is added in sorted order
        // while the uuid-to-value-node map is built; toMap throws if two fields share a uuid.
        return entry.apply(false).getSortedFields()
                .stream()
                .filter(field -> fieldBuilder.iBuildField(field) && field.getTemplate().getController().isVisible(field) &&
                                 (!bulkEdit || field.getController().isSupportBulkEdit())
                     && (page == null || page._fieldIndexes.contains(field.getTemplate().getNumber())))
                .collect(Collectors.toMap(f->f.getTemplate().getUuid(), this::addField));
    }

    public void addRelatedEntries(LocalLibrary library, FieldTemplate masterField, boolean multiple, EntryPages.EntryPage page) {
        FXMLLoaderHelper<RelatedEntriesController> loader = new FXMLLoaderHelper<>("/views/related_entries.fxml");
        loader.getController().init(library, entry.apply(false), masterField, multiple, page);
        // Appended at the top level, not to currentPane, so related entries sit outside any
        // subheader section.
        fieldsContainer.getChildren().add(loader.getLayout());
    }

    private Node addField(EntryField field) {
          // A subheader first returns to the top level, so sections never nest inside each other.
          if (field.getTemplate().getController() instanceof SubheaderFieldController) {
            currentPane = fieldsContainer;
        }

        Node fieldTitleLabel = createFieldTitleNode(field);
        FieldControllerBase fieldController = field.getTemplate().getController();
        Node fieldValueNode = fieldBuilder.createField(fieldController, field, currentPane);
        Pane fieldPane = createFieldPane(field, fieldTitleLabel, fieldController, fieldValueNode);
        currentPane.getChildren().add(fieldPane);

        // Once bound, the value node's visibility follows its row and can no longer be set
        // directly.
        fieldValueNode.visibleProperty().bind(fieldPane.visibleProperty());

        if (field.getTemplate().getController() instanceof SubheaderFieldController) {
            // Later fields go into the subheader's content; this assumes the builder returns a
            // TitledPane with Pane content for subheaders.
            currentPane = (Pane)((TitledPane)fieldValueNode).getContent();
        } else if (field.getTemplate().getController() instanceof EntryLayoutBuilder.IEntryFieldCardSupervisor) {
            ((EntryLayoutBuilder.IEntryFieldCardSupervisor)field.getTemplate().getController()).supervisorEntryFieldView(currentPane, fieldValueNode, field, () -> entry.apply(true));
        }

        return fieldValueNode;
    }

    public boolean isEmpty() {
        // True when no fields or related entries have been added since the last setEntry.
        return fieldsContainer.getChildren().isEmpty();
    }

    private Pane createFieldPane(EntryField field, Node fieldTitleLabel, FieldControllerBase fieldController, Node fieldValueNode) {
        // The three LEFT cases differ only in vertical alignment. INVISIBLE_LEFT keeps the hidden
        // title's width so values line up with titled rows. The default case drops the title node.
        switch (fieldBuilder.getTitlePosition(fieldController, field)) {
            case LEFT -> {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.BASELINE_LEFT);
                return hBox;
            }
            case LEFT_TOP -> {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.TOP_LEFT);
                return hBox;
            }
            case LEFT_CENTER -> {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.CENTER_LEFT);
                return hBox;
            }
            case ABOVE -> {
                return new VBox(5, fieldTitleLabel, fieldValueNode);
            }
            case INVISIBLE_LEFT -> {
                HBox hBox = new HBox(titleLabelSpace, fieldTitleLabel, fieldValueNode);
                hBox.setAlignment(Pos.BASELINE_LEFT);
                fieldTitleLabel.setVisible(false);
                return hBox;
            }
            default -> {
                return new VBox(fieldValueNode);
            }
        }
    }

    private Node createFieldTitleNode(EntryField field) {
        Labeled fieldTitleLabel;
        // In bulk edit the checkbox is registered by uuid even when the pane later drops the title
        // node.
        if (bulkEdit) {
            fieldTitleLabel = new CheckBox();
            bulkIncludeFields.put(field.getTemplate().getUuid(), ((CheckBox)fieldTitleLabel).selectedProperty());
        } else {
            fieldTitleLabel = new Label();
            fieldTitleLabel.setAlignment(Pos.BASELINE_LEFT);
            fieldTitleLabel.setWrapText(true);
        }

        fieldTitleLabel.setText(field.getTemplate().getTitle());
        fieldTitleLabel.setStyle("-fx-font-size:14; -fx-text-fill: #777777");

        // The required mark appears only outside bulk edit. In that case the fixed width goes to
        // the wrapper box, so the asterisk stays inside the title column.
        if (fieldBuilder.isShowRequiredMark() && field.getTemplate().isRequired() && !bulkEdit) {
            Label requiredLabel = new Label("*");
            requiredLabel.setStyle("-fx-font-size:12; -fx-text-fill: #FF0000");
            HBox hBox = new HBox(5, fieldTitleLabel, requiredLabel);
            hBox.setPrefWidth(titleLabelWidth);
            hBox.setMinWidth(titleLabelWidth);
            return hBox;
        } else {
            // Setting both preferred and minimum width keeps titles from shrinking, so values
            // align across rows.
            fieldTitleLabel.setPrefWidth(titleLabelWidth);
            fieldTitleLabel.setMinWidth(titleLabelWidth);
            return fieldTitleLabel;
        }
    }

    public Map<String, BooleanProperty> getBulkIncludeFields() {
        // Returns the live map, which setEntry clears.
        return bulkIncludeFields;
    }
}
