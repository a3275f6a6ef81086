/*
 * Applies choice dependencies to a tree-shaped choice field by passing the set of allowed item
 * codes to the edit tree view's filter. Offered slave states cover only the non-folder items of
 * the flattened tree, while the filter is built from all flattened items, folders included.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.TreeFieldController;
import com.ixvara.mementofx.ui.controls.ChoiceTreeView;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Node;

public class TreeContentDependType extends ChoiceContentDependType {

    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.TreeFieldContentDependType";
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template) {
        ChoiceTreeView treeView = ((TreeFieldController) template.getController()).getEditTreeView(editNode);
        ChoiceFieldControllerBase.ChoiceItems items = getChoiceItems(template);
        // Flattening reaches nested items, so a state key can match an item at any depth; for
        // example, states {"7"} yield the filter {7} wherever item 7 sits.
        Set<Integer> visibleChoiceItems = ChoiceFieldControllerBase.ChoiceItem.flatItems(items.list())
                .stream()
                .filter(item -> slaveStates.contains(String.valueOf(item.code)))
                .map(ChoiceFieldControllerBase.ChoiceItem::getCode)
                .collect(Collectors.toSet());

        treeView.setFilter(visibleChoiceItems);
    }

    @Override
    public List<DependValue> getSlaveStateValues(FieldTemplate template) {
        // Folders are left out, so only leaf items can be chosen as slave states.
        return ChoiceFieldControllerBase.ChoiceItem.flatItems(getChoiceItems(template).list())
                .stream().filter(i -> !i.isFolder())
                .map(c -> new DependValue(c.title, String.valueOf(c.code)))
                .collect(Collectors.toList());
    }
}
