/*
 * Acts as a section divider inside a card. It holds no value, and its card view is a collapsible
 * TitledPane titled with the template title plus an optional hint. It opts out of sorting,
 * grouping, uniqueness, read-only and export. Its one option, collapsed by default, is stored as
 * int 1 in the template's first content entry.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;

import java.util.List;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public class SubheaderFieldController extends FieldControllerBase {

    @Override
    public String getCode() {
        return "ft_subheader";
    }

    /**
     * The string value comes from the template title, not from any entry data.
     */
    @Override
    public String getStringValue(EntryField field) {
        return field.getTemplate().getTitle();
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // Reported as non-empty whatever the entry content is.
        return false;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        TitledPane titledPane = new TitledPane();
        titledPane.setText(field.getTemplate().getTitle());

        // Holds only the hint label, so the pane body stays empty when no hint is set.
        VBox content = new VBox(5);
        if (StringUtils.isNotEmpty(field.getTemplate().getHint())) {
            Label hintLabel = new Label(field.getTemplate().getHint());
            hintLabel.setAlignment(Pos.BASELINE_LEFT);
            hintLabel.setWrapText(true);
            hintLabel.setStyle("-fx-font-size:12; -fx-text-fill: #777777");
            hintLabel.setPadding(new Insets(0.0, 0.0, 5.0, 0.0));
            content.getChildren().add(hintLabel);
        }

        titledPane.setContent(content);
        titledPane.setCollapsible(true);
        titledPane.setMaxWidth(Double.MAX_VALUE);
        // The pane starts expanded unless the template's collapsed flag is set.
        titledPane.setExpanded(!isCollapsedByDefault(field.getTemplate()));
        return titledPane;
    }

    /**
     * Every pair of subheaders compares equal.
     */
    @Override
    public int compare(EntryField field1, EntryField field2) {
        return 0;
    }

    @Override
    public String getTitle() {
        return "field.type.subheader";
    }


    /**
     * Only an int content of 1 counts as collapsed, while null, 0 or any other value means
     * expanded. The template must have at least one content entry, or get(0) throws.
     */
    public boolean isCollapsedByDefault(FieldTemplate field) {
        return Objects.equals(field.getContents().get(0).getIntContent(), 1);
    }

    public void setCollapsedByDefault(FieldTemplate field, boolean collapsed) {
        // Writes 1 or 0 into the same first content entry that isCollapsedByDefault reads.
        field.getContents().get(0).setIntContent(collapsed ? 1 : 0);
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.NONE;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    @Override
    public boolean isCanHaveValue() {
        return false;
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase fieldControllerFrom) {
        return false;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // Offers only the hint and the collapsed flag, with no required, unique, read-only or
        // validation options.
        FieldPropertiesBuilder builder = new FieldPropertiesBuilder();
        builder = builder.addHint(template);
        builder.add("collapsed_by_default", Boolean.class, isCollapsedByDefault(template), (v)-> setCollapsedByDefault(template, v));
        return builder.build();
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }
}
