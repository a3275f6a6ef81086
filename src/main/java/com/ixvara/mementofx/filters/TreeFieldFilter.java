/*
 * Adapts the multi-choice filter to tree fields. The offered choices are every tree item flattened
 * into one list and labelled by full path. A rule widens each field's selected item codes with
 * their ancestors before comparing. Both sides read items from the controller's listItems for the
 * template, so they use the same item codes.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.TreeFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.util.StringConverter;

/**
 * The multi-choice filter over all items of the tree, shown by their full paths. A field matches
 * an item when the item or one of its descendants is selected.
 */
public class TreeFieldFilter extends MultiChoiceFieldFilter {

    @Override
    protected List<ChoiceFieldControllerBase.ChoiceItem> getAllowedValues(FieldTemplate template) {
        // flatItems brings nested items up beside the top-level ones, so an item at any depth can
        // be chosen.
        return ChoiceFieldControllerBase.ChoiceItem.flatItems(((TreeFieldController) template.getController()).listItems(template).list());
    }

    @Override
    protected StringConverter<ChoiceFieldControllerBase.ChoiceItem> getValuesStringConverter(FieldTemplate template) {
        // getFullPath is given the top-level list, not the flattened one, so it can walk from the
        // roots down to the item.
        List<ChoiceFieldControllerBase.ChoiceItem> items = ((TreeFieldController) template.getController()).listItems(template).list();
        // The label is the item's full path, so equal titles under different parents read apart.
        return TextUtils.creteStringConverter(i -> i.getFullPath(items));
    }

    @Override
    public SingleChoiceFieldFilterRule createDefaultRules() {
        return new TreeFieldFilterRule();
    }

    public static class TreeFieldFilterRule extends MultiChoiceFieldFilterRule {

        /**
         * The codes of the selected items and of all their ancestors.
         */
        @Override
        protected Set<String> getFieldValues(EntryField field) {
            TreeFieldController controller = (TreeFieldController) field.getTemplate().getController();
            List<ChoiceFieldControllerBase.ChoiceItem> items = controller.listItems(field.getTemplate()).list();
            // Selected codes are integers, and the rule values are strings, hence the
            // String.valueOf below.
            Set<Integer> selected = controller.getSelectedItemCodes(field);
            // The flattened list is searched so that selected items at any depth are found. If
            // item 7 sits under item 3, selecting 7 yields both "7" and "3".
            return ChoiceFieldControllerBase.ChoiceItem.flatItems(items).stream()
                    .filter(i -> selected.contains(i.getCode()))
                    .flatMap(i -> i.getPathItems(items).stream())
                    .map(i -> String.valueOf(i.code))
                    .collect(Collectors.toSet());
        }
    }
}
