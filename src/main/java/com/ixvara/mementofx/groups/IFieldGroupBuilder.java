package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Node;

/**
 * Turns a field's value into the group it falls into, for grouped entry lists and chart
 * categories. The group option is a field type's own code, such as how dates are grouped; null
 * means the default.
 */
public interface IFieldGroupBuilder {

    /**
     * The group text of a field value. A text holding EntriesGroupView.PATH_FORK_KEY puts the entry
     * in several groups, one holding EntriesGroupView.LEVEL_BREAK_KEY spans several levels.
     */
    Function<EntryField, String> createGroupValueExtractor(FieldTemplate template, String groupOption);

    /**
     * The group as a value for chart axes, such as the first day of a month.
     */
    Function<EntryField, Object> createGroupRawValueExtractor(FieldTemplate template, String groupOption);

    /**
     * Editor of the group option, starting at groupOption; each change is passed to onChange.
     */
    Node createGroupOptionNode(String groupOption, Consumer<String> onChange);
}
