/*
 * Turns delimited text or a script value into a list of choice items for a field and hands that
 * list to a saver supplied by the caller. Each piece of the split text is looked up among the
 * template's existing items by its trimmed, lowercased title. A title with no match is dropped,
 * unless the options ask for new values and the template's library reports isOwner, in which case
 * the item is created and the template's item list is saved at once. Script arrays are joined with
 * commas and parsed with the default options.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.ChoiceFieldFormatter;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ChoiceFieldParser implements IFieldParser<ChoiceFieldFormatter.ChoiceFieldFormatterOptions> {

    /**
     * Receives the field and the resolved items and decides how they are stored.
     */
    private BiConsumer<EntryField, List<ChoiceFieldControllerBase.ChoiceItem>> itemsSaver;
    /**
     * Used only to build the formatter in getFieldFormatter; parsing does not read it.
     */
    private boolean multi;
    /**
     * Optional; called with each newly created item after the template's item list has been saved.
     */
    private Consumer<ChoiceFieldControllerBase.ChoiceItem> itemAddListener;

    public ChoiceFieldParser(boolean multi, BiConsumer<EntryField, List<ChoiceFieldControllerBase.ChoiceItem>> itemsSaver) {
        this.multi = multi;
        this.itemsSaver = itemsSaver;
    }

    public ChoiceFieldParser setItemAddListener(Consumer<ChoiceFieldControllerBase.ChoiceItem> itemAddListener) {
        this.itemAddListener = itemAddListener;
        return this;
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        // A script array becomes comma-joined text; any other value goes through the shared string
        // conversion.
        List list = ScriptUtils.toList(value);
        if (list != null) {
            parse(field, CommonUtils.join(",", ScriptUtils.toStringList(list)), getDefaultParserOptions());
        }
        else {
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    @Override
    public void parse(EntryField field, String sourceValue, ChoiceFieldFormatter.ChoiceFieldFormatterOptions options) throws FieldParseException {

        // A null source yields no items, so the saver still runs and receives an empty list. The
        // divider is matched as literal text.
        String[] values = sourceValue != null ? sourceValue.split(Pattern.quote(options.divider)) : new String[0];
        ChoiceFieldControllerBase.ChoiceItems items = ((ChoiceFieldControllerBase) field.getTemplate().getController()).listItems(field.getTemplate());

        itemsSaver.accept(field, Arrays.stream(values)
                .map(v -> getChoiceItem(field.getTemplate(), items, v, options.createNewValues))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));
    }

    private ChoiceFieldControllerBase.ChoiceItem getChoiceItem(FieldTemplate template, ChoiceFieldControllerBase.ChoiceItems items, String title, boolean createNewValues) {
        // The lookup text is trimmed and lowercased, so " Red " is searched as "red"; how
        // findByTitle compares titles is up to ChoiceItems.
        ChoiceFieldControllerBase.ChoiceItem item = findItem(items, title.trim().toLowerCase()); //search by lowercase
        if (item == null) {
            // Without creation, or when the library does not report isOwner, null is returned and
            // the nonNull filter in parse drops the value.
            if (createNewValues && Database.DB.libraries().get(template.getLibUUID()).isOwner()) {
                // Creation gets the untrimmed original title, while the lookup used the trimmed
                // lowercase form.
                item = createItem(items, title);
                ((ChoiceFieldControllerBase) template.getController()).saveItems(template, items.list(), items.isSort(), true);
                if (itemAddListener != null) {
                    itemAddListener.accept(item);
                }
            }
        }
        return item;
    }

    /**
     * Overridable hook so subclasses can match or create items differently.
     */
    protected ChoiceFieldControllerBase.ChoiceItem findItem(ChoiceFieldControllerBase.ChoiceItems items, String title) {
        return items.findByTitle(title);
    }

    protected ChoiceFieldControllerBase.ChoiceItem createItem(ChoiceFieldControllerBase.ChoiceItems items, String title) {
        return items.create(title);
    }

    @Override
    public IFieldFormatter getFieldFormatter() {
        return new ChoiceFieldFormatter(multi);
    }
}
