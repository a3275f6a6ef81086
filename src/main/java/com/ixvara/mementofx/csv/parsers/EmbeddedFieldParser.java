/*
 * Builds embedded objects for a field, either from a JSON array in text or from script objects,
 * and saves them through the field's embedded-object controller. Each object is created with the
 * attribute templates the controller reports for the field's template, then filled from JSON or
 * from a script object. Empty text saves an empty list. Invalid JSON raises a parse error before
 * anything is saved.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.mozilla.javascript.NativeObject;

public class EmbeddedFieldParser implements IFieldParser {
    @Override
    public void parse(EntryField field, String sourceValue, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        // Attribute templates are fetched once, so every new object gets the same attribute
        // layout.
        List<FieldTemplate> templates = ((EmbeddedObjectFieldController) field.getController()).getAttributeTemplates(field.getTemplate());
        ((EmbeddedObjectFieldController) field.getController()).saveObjects(field, StringUtils.isEmpty(sourceValue) ? Collections.emptyList() : parseEmbeddedObjectsFromJson(sourceValue, templates));
    }

    /**
     * Each array element must be a JSON object; otherwise getJSONObject throws JSONException,
     * which becomes a FieldParseException, and saveObjects is never reached.
     */
    private List<EmbeddedObjectFieldController.EmbeddedObject> parseEmbeddedObjectsFromJson(String content, List<FieldTemplate> templates) throws FieldParseException {
        List<EmbeddedObjectFieldController.EmbeddedObject> fields = new ArrayList<>();
        try {
            // The content is trimmed, so whitespace before the opening bracket is accepted, but a
            // top-level object instead of an array fails.
            JSONArray arrObject = new JSONArray(content.trim());
            for(int index=0;index < arrObject.length();index++) {
                EmbeddedObjectFieldController.EmbeddedObject eo = new EmbeddedObjectFieldController.EmbeddedObject(templates);
                eo.importJSON(arrObject.getJSONObject(index));
                fields.add(eo);
            }
        } catch (JSONException e) {
            throw new FieldParseException("Can't parse embedded object json: " + e.getLocalizedMessage(), e);
        }
        return fields;
    }

    @Override
    public void parseJavaScript(EntryField field, Object object) throws FieldParseException {
        List jsArray = ScriptUtils.toList(object);
        List<FieldTemplate> templates = ((EmbeddedObjectFieldController) field.getController()).getAttributeTemplates(field.getTemplate());
        // Non-object elements of a script array are skipped silently; an array with no objects
        // still calls saveObjects with an empty list.
        if (jsArray != null) {
            List<EmbeddedObjectFieldController.EmbeddedObject> embeddedObjects = new ArrayList<>();
            for(Object oi : jsArray) {
                if (oi instanceof NativeObject) {
                    EmbeddedObjectFieldController.EmbeddedObject eo = new EmbeddedObjectFieldController.EmbeddedObject(templates);
                    eo.importJavaScript((NativeObject) oi);
                    embeddedObjects.add(eo);
                }
            }
            ((EmbeddedObjectFieldController) field.getController()).saveObjects(field, embeddedObjects);
        }
        else if (object instanceof NativeObject) {
            EmbeddedObjectFieldController.EmbeddedObject eo = new EmbeddedObjectFieldController.EmbeddedObject(templates);
            eo.importJavaScript((NativeObject) object);
            ((EmbeddedObjectFieldController) field.getController()).saveObjects(field, Collections.singletonList(eo));
        }
    }
}
