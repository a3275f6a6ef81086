/*
 * Exports a tree choice field as the full paths of its selected nodes, joined by the divider. It
 * reuses MultiChoiceFieldExporter's formatter and options, overriding only how the text is
 * produced.
 */
package com.ixvara.mementofx.csv.exporters;

import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.fields.TreeFieldController;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TreeFieldExporter extends MultiChoiceFieldExporter {
    @Override
    public String format(EntryField field, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) {
        TreeFieldController ctl = ((TreeFieldController)field.getTemplate().getController());
        // The item list is passed to getFullPath so each node can build its path from the tree.
        List<ChoiceFieldControllerBase.ChoiceItem> items = ctl.listItems(field.getTemplate()).list();
        Set<Integer> selected = ctl.getSelectedItemCodes(field);

        // Walking the flattened tree keeps output in tree order, not selection order; selected
        // codes absent from the tree are skipped.
        return ctl.flatItems(field.getTemplate())
                .stream()
                .filter(i -> selected.contains(i.code))
                .map(i -> i.getFullPath(items))
                .collect(Collectors.joining(options.divider));
    }
}
