package com.ixvara.mementofx.groups;

import com.ixvara.mementofx.controllers.library.EntriesGroupView;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.IMultipleValuesFieldType;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Groups a field that holds several values under each of its values, so an entry with the tags
 * "a" and "b" shows in both groups. It has no options.
 */
public class MultipleValuesGroupBuilder implements IFieldGroupBuilder {

    @Override
    public Function<EntryField, String> createGroupValueExtractor(FieldTemplate template, String groupOption) {
        // PATH_FORK_KEY puts the entry in one group per value. A field without values gives an
        // empty text.
        return field -> String.join(EntriesGroupView.PATH_FORK_KEY, ((IMultipleValuesFieldType) field.getController()).getStringValues(field));
    }

    /**
     * All values as one text, e.g. "a, b", for chart axes that can't split an entry.
     */
    @Override
    public Function<EntryField, Object> createGroupRawValueExtractor(FieldTemplate template, String groupOption) {
        return field -> String.join(", ", ((IMultipleValuesFieldType) field.getController()).getStringValues(field));
    }

    @Override
    public Node createGroupOptionNode(String groupOption, Consumer<String> onChange) {
        // An empty pane, as there is nothing to choose; onChange is never called.
        return new Pane();
    }
}
