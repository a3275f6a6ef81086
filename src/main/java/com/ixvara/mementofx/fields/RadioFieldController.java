/*
 * Renders a single-choice field as a group of radio buttons. By default the buttons are laid out
 * vertically in a VBox; when a template option bit is set they go in a wrapping horizontal
 * FlowPane. createCardEdit stores the ToggleGroup as the pane's user data, and each button holds
 * its ChoiceItem as user data. Every other edit method depends on that layout to read the
 * selection, save the chosen item's code (or -1 when nothing is chosen), report depend values and
 * listen for changes. setCardEditValue parses text through ChoiceFieldParser and can add buttons
 * for items not yet listed.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.parsers.ChoiceFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.depends.IFieldDependType;
import com.ixvara.mementofx.depends.RadioButtonsContentDependType;
import com.ixvara.mementofx.depends.VisibleFieldDependType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class RadioFieldController extends SingleChoiceFieldController {

    /**
     * Extra-option flag, checked through isExOptionSet, that selects the horizontal layout;
     * without it the group is vertical.
     */
    public static final int GROUP_ORIENTATION_HORIZONTAL = 16;

    @Override
    public String getTitle() {
        return "field.type.radio";
    }

    @Override
    public String getCode() {
        return "ft_radiobutton";
    }

    public Orientation getOrientation(FieldTemplate template) {
        return isExOptionSet(template, GROUP_ORIENTATION_HORIZONTAL) ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        ChoiceFieldControllerBase.ChoiceItems items = listItems(field.getTemplate());
        Pane group;
        if (getOrientation(field.getTemplate()) == Orientation.VERTICAL) {
            group = new VBox();
        } else {
            // The horizontal layout wraps at the field's default edit width, with 5-pixel gaps
            // between buttons and between rows.
            group = new FlowPane(Orientation.HORIZONTAL, 5, 5);
            ((FlowPane)group).setPrefWrapLength(getEditWidthDefault(field));
        }

        ToggleGroup toggleGroup = new ToggleGroup();
        // The toggle group is kept on the pane so that saving, validators and listeners can get it
        // back from the node alone.
        group.setUserData(toggleGroup);

        // The stored code is read once, and a button starts selected when its item code matches
        // it.
        final int selectedCode = getSelectedItemCode(field);
        items.list().stream().forEach(i -> addRadioButton(group, toggleGroup, i, selectedCode));

        return group;
    }

    private void addRadioButton(final Pane group,
                                final ToggleGroup toggleGroup,
                                final ChoiceItem item,
                                final int selectedCode) {
        RadioButton button = new RadioButton(item.title);
        button.setToggleGroup(toggleGroup);
        button.setUserData(item);
        button.setSelected(selectedCode == item.code);

        group.getChildren().add(button);
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // The field counts as valid only while some button is selected.
        property.bind(((ToggleGroup)node.getUserData()).selectedToggleProperty().isNotNull());
        return true;
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        ToggleGroup group = (ToggleGroup)node.getUserData();
        // The selected item's code is read only after checking that a toggle is selected; -1 is
        // stored when none is.
        field.getContent().setIntContent(group.getSelectedToggle() != null ? getSelectedItemCode(group) : -1);
    }

    /**
     * Callers must first check that a toggle is selected, because the selected toggle is
     * dereferenced directly.
     */
    private int getSelectedItemCode(ToggleGroup group) {
        return ((ChoiceItem)group.getSelectedToggle().getUserData()).code;
    }

    @Override
    public Set<String> getEditDependMasterValues(Node editView, FieldTemplate template) {
        ToggleGroup group = (ToggleGroup)editView.getUserData();
        // Yields the selected code as a one-element set of strings, or an empty set when nothing
        // is selected.
        return group.getSelectedToggle() != null ? Collections.singleton(String.valueOf(getSelectedItemCode(group))) : Collections.emptySet();
    }

    @Override
    public void setEditFieldChangeListener(Node editView, EntryField field, Callback<EntryField, Void> listener) {
        ToggleGroup group = (ToggleGroup)editView.getUserData();
        group.selectedToggleProperty().addListener(observable -> {
            listener.call(field);
        });
    }

    @Override
    public List<IFieldDependType> getSupportDepends() {
        return Arrays.asList(new VisibleFieldDependType(), new RadioButtonsContentDependType());
    }

    /**
     * Selects every child whose item code equals the given item's code; this assumes all pane
     * children are radio buttons carrying ChoiceItem user data.
     */
    private void check(Node node, ChoiceItem choiceItem) {
        ((Pane)node).getChildren()
                .stream()
                .filter(t -> ((ChoiceItem)t.getUserData()).code == choiceItem.code)
                .forEach(t -> ((RadioButton)t).setSelected(true));
    }

    @Override
    protected boolean isSupportCreateNewItemWhenEditEntry() {
        return false;
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        ToggleGroup group = (ToggleGroup)node.getUserData();
        // The selection is cleared first, so a null value leaves no button selected.
        group.selectToggle(null);

        if (value == null) {
            return;
        }


        try {
            // Parses the text as comma-separated choices. Matched items get their buttons checked.
            // Each item the parser adds gets a new button that starts selected, because its own
            // code is passed as the selected code.
            new ChoiceFieldParser(true, (parsedField, choiceItems) -> {
                        choiceItems.forEach(c -> check(node, c));
                    })
                    .setItemAddListener(item -> addRadioButton((Pane)node, group, item, item.code))
                    .parse(field, value.toString(), new ChoiceFieldFormatter.ChoiceFieldFormatterOptions(",", true));
        }
        catch (IFieldParser.FieldParseException e) {
            // A parse failure only prints the stack trace, and the selection stays cleared.
            e.printStackTrace();
        }
    }
}
