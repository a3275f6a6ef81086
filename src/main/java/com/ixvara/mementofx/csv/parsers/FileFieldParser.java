/*
 * Converts a comma-separated list of file names or URLs into newline-separated text stored in the
 * field. A local path that exists is replaced by the URI the field's file controller customizes
 * for saving. URLs and paths that do not exist are stored as given. Script arrays are joined with
 * commas first.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.FilesFieldControllerBase;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class FileFieldParser implements IFieldParser {

    @Override
    public void parse(EntryField field, String sourceValue, IFieldFormatter.IFieldFormatterOptions options) throws FieldParseException {
        if (CommonUtils.isEmpty(sourceValue)) {
            field.getContent().setStringContent(null);
        }
        else {
            String[] names = sourceValue.split(",");
            field.getContent().setStringContent(Arrays.stream(names)
                    .filter(v -> !StringUtils.isEmpty(v))
                    .map(String::trim)
                    .map(v -> copyToLocalStorage(field, v))
                    .collect(Collectors.joining("\n")));
        }
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        List list = ScriptUtils.toList(value);
        if (list != null) {
            parse(field, CommonUtils.join(",", ScriptUtils.toStringList(list)), getDefaultParserOptions());
        }
        else {
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
        }
    }

    private String copyToLocalStorage(EntryField field, String v) {
        // Only the http, https and ftp prefixes count as remote, and they are matched
        // case-sensitively.
        if (!v.startsWith("http:") && !v.startsWith("https:") && !v.startsWith("ftp:")) {
            File f = new File(v);
            return f.exists() ? ((FilesFieldControllerBase) field.getTemplate().getController()).customizeURIForSave(field, f.toURI()).toString() : v;
        }
        return v;
    }

}
