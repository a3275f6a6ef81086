/*
 * Implements a dependency type that limits a choice field's drop-down to the items whose codes
 * appear among the active slave states. When editing, it filters the template's item list by those
 * codes and replaces the combo box items only if the visible list changed, then selects the
 * earlier choice again. View nodes are left untouched. It offers one slave state per choice item,
 * keyed by the item's code as a string.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.SingleChoiceFieldController;
import com.ixvara.mementofx.utils.CollectionUtils;
import com.ixvara.resources.CommonStrings;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

public class ChoiceContentDependType implements IFieldDependType {

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.content.title");
    }

    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.StringListContentDependType";
    }

    @Override
    @SuppressWarnings("unchecked")
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template) {
        // The cast requires the template's controller to be a SingleChoiceFieldController; any
        // other controller raises ClassCastException.
        ComboBox<ChoiceFieldControllerBase.ChoiceItem> choiceBox = ((SingleChoiceFieldController) template.getController()).getComboBox(editNode);
        ChoiceFieldControllerBase.ChoiceItems items = getChoiceItems(template);
        ChoiceFieldControllerBase.ChoiceItem prevSelectedItem = choiceBox.getSelectionModel().getSelectedItem();

        // Example: items with codes 1, 2, 3 and slaveStates {"1","3"} leave items 1 and 3, in
        // their original order.
        List<ChoiceFieldControllerBase.ChoiceItem> filteredChoiceItems = items.list().stream()
                .filter(item -> slaveStates.contains(String.valueOf(item.code)))
                .collect(Collectors.toList());

        // Comparing by code before replacing skips setAll when the visible items already match, so
        // the list and its selection are not reset on every call.
        if (!CollectionUtils.equalLists(choiceBox.getItems(), filteredChoiceItems, Comparator.comparingInt(ChoiceFieldControllerBase.ChoiceItem::getCode))) {
            choiceBox.getItems().setAll(filteredChoiceItems);

            // The earlier selection is looked up by code in the full item list, because setAll may
            // have cleared the selection.
            if (prevSelectedItem != null)
                choiceBox.getSelectionModel().select(items.getByCode(prevSelectedItem.getCode()));
        }
    }

    /**
     * Subclasses reuse this lookup both to build edit filters and to list the offered states.
     */
    protected ChoiceFieldControllerBase.ChoiceItems getChoiceItems(FieldTemplate template){
        return ((ChoiceFieldControllerBase) template.getController()).listItems(template, false);
    }

    @Override
    public void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate template) {
    }

    @Override
    public List<DependValue> getSlaveStateValues(FieldTemplate template) {
        // Each item becomes a state titled with the item's title and keyed by its code, the same
        // key customizeEditFieldNode checks against slaveStates.
        return getChoiceItems(template).list().stream()
                .map(c -> new DependValue(c.title, String.valueOf(c.code)))
                .collect(Collectors.toList());
    }
}
