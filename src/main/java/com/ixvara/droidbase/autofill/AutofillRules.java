package com.ixvara.droidbase.autofill;

import com.ixvara.droidbase.utils.CommonUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Autofill settings of one field: the source code, the map from full source field codes to
 * destination field numbers (kept as text), the source's own options JSON and the language.
 * Stored as JSON with the same keys the barcode field uses: source_code, fill_map_2,
 * extra_options and lang.
 */
public class AutofillRules {
    public String _sourceCode;
    public Map<String, String> _autoFillMap = new LinkedHashMap<>();
    public String optionsJson;
    public String lang;

    /**
     * Null or empty JSON means the field has no autofill.
     */
    public static AutofillRules fromJson(String json) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        // Malformed JSON throws a JSONException here rather than returning null.
        JSONObject obj = new JSONObject(json);
        AutofillRules rules = new AutofillRules();
        // A missing key stays null rather than becoming an empty string.
        rules._sourceCode = obj.optString("source_code", null);
        if (obj.has("fill_map_2")) {
            // Without fill_map_2 the map stays the empty LinkedHashMap, never null.
            rules._autoFillMap = CommonUtils.JSONToMap(obj.getJSONArray("fill_map_2"));
        }
        rules.optionsJson = obj.optString("extra_options", null);
        rules.lang = obj.optString("lang", null);
        return rules;
    }

    public String getJson() {
        JSONObject object = new JSONObject();
        // org.json drops a key put with a null value, so unset fields are left out and fromJson
        // reads them back as null.
        object.put("source_code", _sourceCode);
        object.put("fill_map_2", CommonUtils.mapToJSON(_autoFillMap));
        object.put("extra_options", optionsJson);
        object.put("lang", lang);
        return object.toString();
    }

    public String getSourceCode() {
        return _sourceCode;
    }

    public Map<String, String> getAutofillMap() {
        return _autoFillMap;
    }

    public String getOptionsJson() {
        return optionsJson;
    }

    public void setOptionsJson(String optionsJson) {
        this.optionsJson = optionsJson;
    }

    /**
     * A source field maps onto one destination field; adding the same key again replaces it.
     */
    public void addAutoFillField(String sourceFieldFullCode, int fieldNumber) {
        _autoFillMap.put(sourceFieldFullCode, String.valueOf(fieldNumber));
    }

    /**
     * Drops every mapping onto the field number; true when any was dropped.
     */
    public boolean removeFieldNumber(int fieldNumber) {
        boolean removed = false;
        // The iterator's remove is used because removing through the map inside the loop would
        // throw ConcurrentModificationException.
        Iterator<Map.Entry<String, String>> it = _autoFillMap.entrySet().iterator();
        while (it.hasNext()) {
            // Values are text, so the number is compared in the same decimal form addAutoFillField
            // stored.
            if (String.valueOf(fieldNumber).equals(it.next().getValue())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * The chosen language, or else the one of the offered codes that fits the default locale
     * best ("en-US", then "en", then any "en-..."), or else "en-US" or the first code.
     */
    public String getLang(String[] languages) {
        if (StringUtils.isNotEmpty(lang)) {
            return lang;
        }
        Locale locale = Locale.getDefault();
        // E.g. locale de_AT tries "de-AT", then "de" or any "de-..." such as "de-DE".
        String found = findLang(languages, locale.getLanguage() + "-" + locale.getCountry(), locale.getLanguage());
        if (found == null) {
            found = findLang(languages, "en-US", "en");
        }
        // When no language is set and nothing matched, languages must be non-empty or this throws.
        return found != null ? found : languages[0];
    }

    private static String findLang(String[] languages, String langWithCountry, String language) {
        for (String l : languages) {
            if (l.equals(langWithCountry)) {
                return l;
            }
        }
        for (String l : languages) {
            if (l.equals(language) || l.startsWith(language + "-")) {
                return l;
            }
        }
        return null;
    }
}
