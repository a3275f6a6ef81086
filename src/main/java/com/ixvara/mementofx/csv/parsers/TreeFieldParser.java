/*
 * Reuses the choice-field parsing from its superclass but treats each title as a path in a tree of
 * items. Items are looked up and created by path instead of by plain title.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.List;
import java.util.function.BiConsumer;

public class TreeFieldParser extends ChoiceFieldParser {
    public TreeFieldParser(boolean multi, BiConsumer<EntryField, List<ChoiceFieldControllerBase.ChoiceItem>> itemsSaver) {
        super(multi, itemsSaver);
    }

    @Override
    protected ChoiceFieldControllerBase.ChoiceItem findItem(ChoiceFieldControllerBase.ChoiceItems items, String title) {
        return items.findByPath(title);
    }

    @Override
    protected ChoiceFieldControllerBase.ChoiceItem createItem(ChoiceFieldControllerBase.ChoiceItems items, String title) {
        return items.createByPath(title);
    }
}
