package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.controllers.library.EntriesGroupView;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.fields.TreeFieldController;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Groups a tree field by its item path: one selected item gives one group level per tree level,
 * several selected items put the entry under the full path of each. It has no options.
 */
public class TreeFieldGroupBuilder implements IFieldGroupBuilder {

    @Override
    public Function<EntryField, String> createGroupValueExtractor(FieldTemplate template, String groupOption) {
        return field -> {
            TreeFieldController controller = (TreeFieldController) field.getController();
            List<ChoiceItem> items = controller.listItems(field.getTemplate()).list();
            Set<Integer> codes = controller.getSelectedItemCodes(field);
            // Flattened so that a selected item at any depth is found.
            List<ChoiceItem> selected = ChoiceItem.flatItems(items).stream()
                    .filter(i -> codes.contains(i.getCode())).collect(Collectors.toList());
            // A single selection spreads its path titles over nested group levels. With no
            // selection the joins below give an empty text.
            if (selected.size() == 1) {
                return selected.get(0).getPathItems(items).stream().map(i -> i.title)
                        .collect(Collectors.joining(EntriesGroupView.LEVEL_BREAK_KEY));
            }
            // Levels of different paths can't be forked apart, so each path stays one group.
            return selected.stream().map(i -> i.getFullPath(items)).collect(Collectors.joining(EntriesGroupView.PATH_FORK_KEY));
        };
    }

    @Override
    public Function<EntryField, Object> createGroupRawValueExtractor(FieldTemplate template, String groupOption) {
        // One text for chart axes, with the values joined by ", ".
        return field -> ((TreeFieldController) field.getController()).getStringValues(field).stream()
                .collect(Collectors.joining(", "));
    }

    @Override
    public Node createGroupOptionNode(String groupOption, Consumer<String> onChange) {
        // An empty pane, as there is nothing to choose; onChange is never called.
        return new Pane();
    }
}
