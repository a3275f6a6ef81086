/*
 * Shows, edits and stores a yes/no field value as an int in the entry content, where only 1 means
 * checked. The field template holds two settings: its int content is the default value copied into
 * new entries, and its string content packs the yes/no display labels and an edit-option bit mask,
 * read and written through BooleanProperties. The same checked state is exposed to card views,
 * in-list editing, table cells, dependency masters, calculations and scripts. The strings "true"
 * and "false" are the shared keys between depend-master values and card-edit input.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.csv.exporters.BoolFieldExporter;
import com.ixvara.mementofx.csv.exporters.IFieldExporter;
import com.ixvara.mementofx.csv.parsers.BoolFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.depends.DependValue;
import com.ixvara.mementofx.depends.IDependMasterField;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.filters.BooleanFieldFilter;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.reports.formatters.BooleanReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.TableUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;
import org.mozilla.javascript.Scriptable;

public class BooleanFieldController extends FieldControllerBase implements IDependMasterField, ICalcValue, IImportedField, IFieldListEditable {

    @Override
    public String getTitle() {
        return "field.type.bool";
    }

    @Override
    public String getCode() {
        return "ft_boolean";
    }

    public String getStringValue(EntryField field) {
        BooleanProperties prop = BooleanProperties.parse(field.getTemplate());
        // Uses the template's labels, so a checked field titled "Done" with yes label "Yes" gives
        // "Done: Yes".
        return field.getTemplate().getTitle()+": "+(getBooleanValue(field)? prop._yesValue : prop._notValue);
    }

    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // New entries start with the template's default, so a template default of 1 makes new
        // entries checked.
        content.setIntContent(template.getContent().getIntContent());
        return content;
    }

    public boolean isEmptyValue(EntryField field) {
        // A missing int content reads as unchecked in getBooleanValue, so the field is never
        // reported as empty.
        return false;
    }

    public Node createCardView(EntryField field, Pane pane) {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(getBooleanValue(field));
        checkBox.setDisable(true);
        // Keeps the disabled read-only check box at full opacity so it doesn't look greyed out.
        checkBox.setStyle("-fx-opacity: 1");
        return checkBox;
    }

    public Node createCardEdit(EntryField field, Pane pane) {
        CheckBox checkBox = new CheckBox();
        checkBox.setPrefWidth(150.0);
        checkBox.setSelected(getBooleanValue(field));
        return checkBox;
    }

    @Override
    public void setCardEditValue(EntryField field, Node editNode, Object value) {
        CheckBox checkBox = (CheckBox) editNode;
        // Only the exact strings "true" and "false" change the selection; any other value, or a
        // non-string, leaves the box as it is.
        if(value instanceof String) {
            if("true".equals(value)) checkBox.setSelected(true);
            else if("false".equals(value)) checkBox.setSelected(false);
        }
    }

    public void saveCardEdit(Node editNode, EntryField field) {
        CheckBox checkBox = (CheckBox) editNode;
        // Writes 1 or 0, the only values getBooleanValue reads as checked or unchecked.
        field.getContent().setIntContent(checkBox.isSelected() ? 1 : 0);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // ObjectUtils.compare sorts a null content before any number, so unset fields come before
        // both 0 and 1.
        return ObjectUtils.compare(field1.getContent().getIntContent(), field2.getContent().getIntContent());
    }

    public boolean getBooleanValue(EntryField field) {
        // The null check comes before unboxing so a missing value does not throw; any value other
        // than 1, such as 2, counts as unchecked.
        return field.getContent().getIntContent()!=null && field.getContent().getIntContent()==1;
    }

    @Override
    public IFieldFilter getFilter() {
        return new BooleanFieldFilter();
    }

    public Set<String> getEditDependMasterValues(Node node, FieldTemplate fieldTemplate) {
        // Returns the same "true"/"false" keys that getDependMasterValues offers.
        return Collections.singleton(((CheckBox) node).isSelected()? "true":"false");
    }

    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> callback) {
        ((CheckBox) node).selectedProperty().addListener(observable -> callback.call(field));
    }

    public Set<String> getViewDependMasterValues(EntryField field) {
        return Collections.singleton(getBooleanValue(field)? "true":"false");
    }

    @Override
    public String getCalcValue(EntryField entryField) {
        return getBooleanValue(entryField)? "1":"0";
    }

    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        return getBooleanValue(field);
    }

    @Override
    public IFieldParser getFieldParser() {
        return new BoolFieldParser();
    }

    @Override
    public IFieldExporter getExporter() {
        return new BoolFieldExporter();
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate fieldTemplate, ILibraryFieldsGetter fieldGetter) {
        // Each setter parses the template again and saves all three parts, so changing one label
        // keeps the other label and the edit option.
        return new FieldPropertiesBuilder()
                .add("boolean.constant.yes", String.class, BooleanProperties.parse(fieldTemplate)._yesValue,
                        s -> {
                            BooleanProperties prop = BooleanProperties.parse(fieldTemplate);
                            prop._yesValue = s;
                            prop.save(fieldTemplate.getContent());
                        })
                .add("boolean.constant.no", String.class, BooleanProperties.parse(fieldTemplate)._notValue,
                        s -> {
                            BooleanProperties prop = BooleanProperties.parse(fieldTemplate);
                            prop._notValue = s;
                            prop.save(fieldTemplate.getContent());
                        })
                .add("defaultValue", Boolean.class, Objects.equals(fieldTemplate.getContent().getIntContent(), 1),
                        b -> fieldTemplate.getContent().setIntContent(b ? 1 : 0))
                .addEditInList(fieldTemplate)
                .build();
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String libraryID) {
        // A new template defaults to unchecked, with the default labels and edit option 0.
        TemplateContent templateContent = super.createDefaultTemplateContent(libraryID);
        templateContent.setIntContent(0);
        BooleanProperties.createDefault().save(templateContent);
        return templateContent;
    }

    @Override
    public void saveEditInList(FieldTemplate fieldTemplate, boolean editState) {
        BooleanProperties prop = BooleanProperties.parse(fieldTemplate);
        // set first flag bit
        prop._editOption = editState ? (prop._editOption | 1) : (prop._editOption & ~1);
        // save to content
        prop.save(fieldTemplate.getContent());
    }

    @Override
    public boolean isEditInList(FieldTemplate fieldTemplate) {
        // get first flag bit
        return (BooleanProperties.parse(fieldTemplate)._editOption & 1) != 0;
    }

    public Node createEditInList(Entry entry, EntryField field) {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(getBooleanValue(field));
        checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            // Skips the edit when the box already matches the stored content; the last lambda puts
            // the box back to its old state.
            if(newValue == getBooleanValue(field)) return;
            entry.editField(Database.DB.libraries().get(field.getTemplate().getLibUUID()), field, newValue,
                    (b, inst) -> inst.getContent().setIntContent(newValue ? 1 : 0),
                    () -> checkBox.setSelected(oldValue));
        });
        return checkBox;
    }

    /**
     * Template settings kept in one string as yes label, no label and edit-option mask, separated
     * by "::".
     */
    public static class BooleanProperties {
        public String _yesValue;
        public String _notValue;
        public int _editOption;

        public BooleanProperties(String yesValue, String notValue, int editOption) {
            _yesValue = yesValue;
            _notValue = notValue;
            _editOption = editOption;
        }

        public void save(TemplateContent content) {
            // For example, labels "Yes" and "No" with option 1 are saved as "Yes::No::1".
            content.setStringContent(_yesValue+"::"+_notValue+"::"+String.valueOf(_editOption));
        }

        public static BooleanProperties createDefault() {
            return new BooleanProperties(CommonStrings.getString("boolean.true"), CommonStrings.getString("boolean.false"), 0);
        }

        public static BooleanProperties parse(FieldTemplate fieldTemplate) {
            // A null or empty string gives the default labels and option 0.
            if(StringUtils.isEmpty(fieldTemplate.getContent().getStringContent())) return createDefault();
            else {
                String[] values = fieldTemplate.getContent().getStringContent().split("::");
                // The third part is optional: "Yes::No" or a non-numeric third part gives edit
                // option 0.
                return new BooleanProperties(values[0], values[1], NumberUtils.toInt(values.length >=3 ? values[2] : null, 0));
            }
        }
    }

    @Override
    public List<DependValue> getDependMasterValues(FieldTemplate fieldTemplate) {
        // Offers the two master values with the keys "true" and "false", which match
        // getEditDependMasterValues and getViewDependMasterValues.
        return Arrays.asList(new DependValue(CommonStrings.getString("depends.master.checked"), "true"),
                new DependValue(CommonStrings.getString("depends.master.unchecked"), "false"));
    }

    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new BooleanReportFormatter();
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Boolean> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(param -> {
            // Builds a new property from the row's field each time, and its listener writes 1 or 0
            // back through TableUtils when the cell is toggled.
            SimpleBooleanProperty property = new SimpleBooleanProperty(getBooleanValue(param.getValue().getField(field.getUuid())));
            property.addListener(TableUtils.createOnChangeListener(library, param, field,
                    (v, inst) -> inst.getContent().setIntContent(v ? 1 : 0)));
            return property;
        });
        // CheckBoxTableCell binds each box to the property above, so clicking the cell fires that
        // listener.
        column.setCellFactory(CheckBoxTableCell.forTableColumn(column));
        return column;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }
}
