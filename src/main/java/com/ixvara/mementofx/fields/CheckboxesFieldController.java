/*
 * Multi-choice field edited as a group of check boxes, one per choice item, laid out vertically
 * or, when extra option 16 is set on the template, in a wrapping horizontal flow. Each CheckBox
 * carries its ChoiceItem as user data. Every other method finds items by walking the pane's
 * children and casting each one, so the pane must hold nothing but these check boxes. Setting a
 * value clears every box, then parses a comma-separated string and checks the matching items.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.CheckBoxesContentDependType;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.utils.BindingUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class CheckboxesFieldController extends MultiChoiceFieldController {
    @Override
    public String getTitle() {
        return "field.type.checkboxes";
    }

    @Override
    public String getCode() {
        return "ft_checkboxes";
    }

    public Orientation getOrientation(FieldTemplate template) {
        return isExOptionSet(template, 16) ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        var items = listItems(field.getTemplate());
        Pane group;
        if (getOrientation(field.getTemplate()) == Orientation.VERTICAL)
            group = new VBox();
        else {
            // The wrap length follows the default edit width, so horizontal boxes move onto new
            // lines instead of widening the pane.
            group = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            ((FlowPane) group).setPrefWrapLength(getEditWidthDefault(field));
        }
        var selectedCodes = getSelectedItemCodes(field);
        items.list().forEach(i -> addCheckBox(group, i, selectedCodes));

        return group;
    }

    private void addCheckBox(Pane group, ChoiceFieldControllerBase.ChoiceItem item, Set<Integer> selectedCodes) {
        var checkBox = new CheckBox(item.title);
        checkBox.setUserData(item);
        checkBox.setSelected(selectedCodes.contains(item.code));
        group.getChildren().add(checkBox);
    }

    /**
     * The field is valid when at least one box is selected. The OR chain starts from a constant
     * false, so a pane with no boxes stays invalid. Boxes added after binding are not part of the
     * chain.
     */
    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        BooleanBinding binding = BindingUtils.createConstantBooleanBinding(false);
        for (Node checkBox : ((Pane)node).getChildren()) {
            binding = Bindings.or(binding, ((CheckBox)checkBox).selectedProperty());
        }

        property.bind(binding);

        return true;
    }

    @Override
    protected Stream<String> getCheckedItemCodes(Node node) {
        // Codes are returned as strings in child order, taken from the ChoiceItem stored on each
        // selected box.
        return ((Pane)node).getChildren().stream().filter(t -> ((CheckBox)t).isSelected()).map(t ->
                String.valueOf(((ChoiceFieldControllerBase.ChoiceItem)t.getUserData()).code));
    }

    @Override
    public void setEditFieldChangeListener(Node editView, final EntryField field, final Callback<EntryField, Void> listener) {
        ((Pane) editView).getChildren().stream().forEach(t -> {
            ((CheckBox)t).selectedProperty().addListener(observable -> listener.call(field));
        });
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new CheckBoxesContentDependType());
    }

    private void clearChecked(Node node) {
        ((Pane) node).getChildren().forEach(t -> ((CheckBox) t).setSelected(false));
    }

    private void check(Node node, ChoiceFieldControllerBase.ChoiceItem choiceItem) {
        ((Pane) node).getChildren().stream().filter(t -> ((ChoiceFieldControllerBase.ChoiceItem)t.getUserData()).code == choiceItem.code)
                .forEach(t -> ((CheckBox)t).setSelected(true));
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // Clearing first makes the parsed value replace the current selection instead of adding to
        // it, and a null value leaves every box unchecked.
        clearChecked(node);
        if (value == null) return;
        try {
            // Parsed items are checked in place. Items the parser adds get a new box appended to
            // the pane, already selected. A parse failure is printed and not rethrown.
            new ChoiceFieldParser(true, (field1, choiceItems) -> choiceItems.forEach(c -> check(node, c)))
                    .setItemAddListener(item -> addCheckBox((Pane) node, item, Collections.singleton(item.code)))
                    .parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        } catch (IFieldParser.FieldParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected boolean isSupportCreateNewItemWhenEditEntry() {
        return false;
    }
}
