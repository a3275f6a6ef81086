/*
 * Converts a list of usernames into a field's string content. Each non-empty name is trimmed,
 * passed through UserObject.createURI, and the results are joined with newlines. Text input is
 * split on the formatter's divider; script input may be a chain of user objects.
 */
package com.ixvara.mementofx.csv.parsers;

import com.ixvara.droidbase.script.js.JSUsers;
import com.ixvara.mementofx.csv.formatters.IFieldFormatter;
import com.ixvara.mementofx.csv.formatters.ManyValuesFieldFormatter;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.fields.UserFieldController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class UserFieldParser implements IFieldParser<ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions> {

    @Override
    public void parse(EntryField field, String value, ManyValuesFieldFormatter.ManyValuesFieldFormatterOptions options) throws FieldParseException {
        // The divider is matched as literal text. A null value is not handled here.
        String[] usernames = value.split(Pattern.quote(options.divider));
        usersnamesToFieldContent(field, Arrays.stream(usernames));
    }

    private void usersnamesToFieldContent(EntryField field, Stream<String> usernames) {
        // Filtering runs before trimming: "a, ,b" split on "," gives "a", " ", "b", and " " passes
        // the filter and then becomes "" after the trim.
        field.getContent().setStringContent(usernames
                .filter(StringUtils::isNotEmpty)
                .map(String::trim)
                .map(UserFieldController.UserObject::createURI)
                .collect(Collectors.joining("\n")));
    }

    @Override
    public void parseJavaScript(EntryField field, Object value) throws FieldParseException {
        if (value instanceof JSUsers user){
            List<String> usernames = new ArrayList<>();

            // Walks the chain until next() returns null, keeping the order of the users.
            while (user != null){
                usernames.add(user.username());
                user = user.next();
            }
            usersnamesToFieldContent(field, usernames.stream());
        } else
            parse(field, javaScriptObjectToString(value), getDefaultParserOptions());
    }

    @Override
    public IFieldFormatter getFieldFormatter(){
        // Supplies the formatter whose options carry the divider used by parse.
        return new ManyValuesFieldFormatter();
    }
}
