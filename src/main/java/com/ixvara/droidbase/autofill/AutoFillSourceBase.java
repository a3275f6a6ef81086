package com.ixvara.droidbase.autofill;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every autofill source: its code, its fields and the full codes stored in the rules. A
 * full code is the source code, a dot and the field code, e.g. "bgg.Name".
 */
public abstract class AutoFillSourceBase {
    /**
     * Part of every stored full code, so changing it would stop saved rules from matching their
     * fields.
     */
    private static final String FIELD_CODE_DELIMITER = ".";

    private final List<AutoFillSourceField> fields = new ArrayList<>();

    public abstract String getCode();

    public abstract String getTitle();

    /**
     * Sources that answer false are not offered when a new source is added.
     */
    public boolean isSupport() {
        return true;
    }

    public boolean isSupportLangOption() {
        return false;
    }

    public String[] listLanguages() {
        return new String[0];
    }

    /**
     * False by default: search results already carry all values.
     */
    public boolean isHaveExtraRequest(Object executionContext) {
        return false;
    }

    /**
     * The types are the controller classes the field may map onto; giving none means no controller
     * is allowed.
     */
    protected final void addField(String code, Class... types) {
        fields.add(new AutoFillSourceField(code, types));
    }

    /**
     * The fields added in the constructor; the rules are not needed by fixed sources.
     */
    public List<AutoFillSourceField> listSourceFields(AutofillRules rules) {
        // Returns the live list, so a caller that changes it changes the source's fields.
        return fields;
    }

    public String getFieldFullCode(AutoFillSourceField field) {
        return getCode() + FIELD_CODE_DELIMITER + field.getCode();
    }

    public boolean isThisSourceFieldCode(String fullCode) {
        // The delimiter is part of the prefix, so "bgg" does not claim "bggx.Name".
        return fullCode.startsWith(getCode() + FIELD_CODE_DELIMITER);
    }

    /**
     * The part after the source code prefix; a code without the prefix is returned unchanged.
     */
    public String extractFieldCode(String fullCode) {
        // E.g. "bgg.Name" gives "Name"; only the source prefix is cut, so dots inside the field
        // code stay.
        return isThisSourceFieldCode(fullCode) ? fullCode.substring(getCode().length() + FIELD_CODE_DELIMITER.length()) : fullCode;
    }

    /**
     * Null when the code belongs to another source or names no field in the list.
     */
    public AutoFillSourceField findFieldByFullCode(List<AutoFillSourceField> fields, String fullCode) {
        if (!isThisSourceFieldCode(fullCode)) {
            return null;
        }
        String code = extractFieldCode(fullCode);
        for (AutoFillSourceField field : fields) {
            if (code.equals(field.getCode())) {
                return field;
            }
        }
        return null;
    }

    public static class ProductSearchException extends Exception {
    }
}
