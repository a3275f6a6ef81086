/*
 * Pairs a field filter rule with an optional custom failure message, and converts the pair to and
 * from a JSON object. Parsing needs the field template because the concrete rule class comes from
 * the default rules of the template's controller filter.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class FieldValidationRule implements Serializable {

    private IFilterRules rule;
    private String msg;

    public FieldValidationRule(){}

    public FieldValidationRule(IFilterRules rule, String msg) {
        this.rule = rule;
        this.msg = msg;
    }

    public IFilterRules getRule() {
        return rule;
    }

    public String getMsg() {
        return msg;
    }

    public String buildValidationMessage(FieldTemplate template){
        // A null or empty custom message falls back to the localized field-failure format, filled
        // in with the rule's own description.
        return StringUtils.isNotEmpty(msg) ? msg : String.format(CommonStrings.getString("validation.fail.message.field"), rule.description(template));
    }

    public LibraryFilter.FilterItem createFilterItem(FieldTemplate template){
        return new LibraryFilter.FilterItem(template.getUuid(), rule);
    }

    public static FieldValidationRule parse(String json, FieldTemplate template){
        if(StringUtils.isEmpty(json)) return null;

        JSONObject jsonObject = new JSONObject(json);

        FieldValidationRule rule = new FieldValidationRule();
        rule.msg = jsonObject.optString("msg");
        // The "rule" entry is read as a string because toJson stores the Gson output as a string
        // value, not as a nested object; getString throws if the key is absent, while a missing
        // "msg" just becomes an empty string.
        rule.rule = ModelUtils.gson.fromJson(jsonObject.getString("rule"), template.getController().getFilter().createDefaultRules().getClass());

        return rule;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("msg", msg);
        jsonObject.put("rule", ModelUtils.gson.toJson(rule));
        return jsonObject.toString();
    }
}
