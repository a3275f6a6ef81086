/*
 * Reads the source library UUID out of an autofill rule's options JSON with Gson; an empty options
 * string gives an instance whose sourceLibUUID is null.
 */
package com.ixvara.mementofx.autofill.library;

import com.google.gson.Gson;
import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.utils.CommonUtils;

public class LibraryRulesJsonOptions {
    public String sourceLibUUID;

    public static LibraryRulesJsonOptions fromRules(AutofillRules rules) {
        return CommonUtils.isEmpty(rules.getOptionsJson()) ? new LibraryRulesJsonOptions() :
                new Gson().fromJson(rules.getOptionsJson(), LibraryRulesJsonOptions.class);
    }
}
