/*
 * Checks that a stored filter rule picks the right entries for each field type. Each row makes one
 * field of the given type in the shared library and three entries filled from a |-separated value
 * list. It then runs a Trigger whose filter JSON pairs the field's UUID with the rule through
 * LibraryFilter.scriptFilter. The indices of the entries that pass are compared as list text. Tree
 * and embedded fields need their items or inner field template saved before any entry is built.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItems;
import com.ixvara.mementofx.fields.IImportedField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.TreeFieldController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.params.provider.Arguments.arguments;

class LibraryFilterTest {
    /**
     * UUID of the shared library, read once; every field and entry in these tests belongs to it.
     */
    private static String libUUID;

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(false);
        libUUID = MementoTestSupport.library().getUuid();
    }

    static Stream<Arguments> rules() {
        // Worked cases: the boolean value 1 is parsed as true, so only the false entry passes
        // c:false. Of 60, 7200 and empty, only 60 passes against 3600. An entry linked to e1 and
        // e2 passes EQUAL with e2 and e1 listed in the other order, while one linked only to e1
        // does not.
        return Stream.of(
                // Text is matched without regard to case; only "empty" matches an empty value.
                arguments("ft_string", "Apple pie|Cherry tart|", "{conditionType:0,text:'APPLE'}", "[0]"),
                arguments("ft_string", "Apple pie|Cherry tart|", "{conditionType:4}", "[2]"),
                arguments("ft_boolean", "true|false|1", "{c:false}", "[1]"),
                // A range includes both of its days; an empty date is in none.
                arguments("ft_date", "01.03.2024|15.03.2024|", "{t:14,d:'2024-03-01',d2:'2024-03-10'}", "[0]"),
                arguments("ft_duration", "60|7200|", "{t:0,v:3600}", "[0]"),
                arguments("ft_tags", "red sweet|green|red", "{type:'CONTAINS_ALL',tags:['red','sweet']}", "[0]"),
                arguments("ft_tags", "red sweet|green|red", "{type:'IS_NOT_ONE_OF',tags:['red']}", "[1]"),
                // A tree item also matches the entries holding an item under it.
                arguments("ft_tree", "Fruit/Apple|Veg|", "{type:'IS_ONE_OF',c:[1]}", "[0]"),
                arguments("ft_user", "alice|bob,carol|", "{type:'IS_ONE_OF',u:['carol']}", "[1]"),
                arguments("ft_lib_entry", "e1|e1,e2|", "{type:'EQUAL',e:['e2','e1']}", "[1]"),
                // An embedded field passes when any of its objects does.
                arguments("ft_embedded_object", "[{Color:'red'}]|[{Color:'blue'},{Color:'Red'}]|",
                        "{a:'color',r:\"{conditionType:2,text:'red'}\"}", "[0, 1]"));
    }

    /**
     * Three entries get the values, as an import or a script sets them; a trigger's filter of the
     * field with the rule, as stored, picks the entries that pass.
     */
    @ParameterizedTest
    @MethodSource("rules")
    void filterPicksEntriesByField(String type, String values, String rule, String expected) throws Exception {
        FieldTemplate template = MementoTestSupport.template(libUUID, "Field", type, 0);
        // The paths that the values use are created and saved to the template first, so the values
        // parsed below name stored items.
        if (type.equals("ft_tree")) {
            ChoiceItems items = new ChoiceItems();
            items.createByPath("Fruit/Apple");
            items.createByPath("Veg");
            ((TreeFieldController) template.getController()).saveItems(template, items.list(), false, false);
        } else if (type.equals("ft_embedded_object")) {
            // The single inner field is a text field whose UUID is fixed to color, the id the
            // rule's a key names. Its JSON goes into the template's attrJsonTemplates option.
            FieldTemplate color = MementoTestSupport.template(libUUID, "Color", "ft_string", 1);
            color.setUuid("color");
            template.setOptionsJson(new JSONObject().put("attrJsonTemplates", new JSONArray().put(color.toJson())).toString());
        }
        List<Entry> entries = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so a list ending in | gives a third entry
        // with no value.
        for (String value : values.split("\\|", -1)) {
            Entry entry = Entry.createEmpty(Collections.singletonList(template), libUUID);
            setValue(entry.getField(template.getUuid()), value);
            entries.add(entry);
        }

        // The filter holds an items array, and each item pairs the field UUID under t with the
        // rule text under r.
        Trigger trigger = new Trigger();
        trigger.setFilter(new JSONObject().put("items", new JSONArray().put(
                new JSONObject().put("t", template.getUuid()).put("r", rule))).toString());
        // scriptFilter gets the trigger and a map from UUID to template. filter then returns the
        // passing entries.
        List<Entry> passed = LibraryFilter.scriptFilter(trigger, Collections.singletonMap(template.getUuid(), template)).filter(entries);

        // Entries are mapped back to their positions, so the result reads as list text such as [0,
        // 1], in the order filter returned them.
        assertEquals(expected, passed.stream().map(entries::indexOf).collect(Collectors.toList()).toString());
    }

    /**
     * An empty value leaves the field at its default content. Relation values are comma-separated
     * entry UUIDs, added one by one. Every other type is parsed by its import parser with default
     * options, as an import does it.
     */
    private static void setValue(EntryField field, String value) throws IFieldParser.FieldParseException {
        if (value.isEmpty()) return;
        if (field.getController() instanceof LinkToEntryFieldController link) {
            for (String entryUUID : value.split(",")) link.addEntry(field, entryUUID);
        } else {
            IFieldParser parser = ((IImportedField) field.getController()).getFieldParser();
            parser.parse(field, value, parser.getDefaultParserOptions());
        }
    }
}
