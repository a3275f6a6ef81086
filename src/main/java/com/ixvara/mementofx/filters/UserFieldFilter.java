/*
 * Filters entries by the user names held in a user field. The offered names come from the library
 * team stored in the database, plus the signed-in user. The chosen names are kept in the rule's
 * users set. The rule hands that set and the usernames of a field's user objects to its base class
 * to compare.
 */
package com.ixvara.mementofx.filters;

import com.google.gson.annotations.SerializedName;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryTeam;
import com.ixvara.mementofx.fields.UserFieldController;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.collections.ObservableList;
import javafx.util.StringConverter;

/**
 * Filters a user field by user names, chosen from the library's team and the signed-in user.
 */
public class UserFieldFilter extends MultipleValuesFilterBase<String, UserFieldFilter.UserFieldFilterRule> {

    @Override
    protected List<String> getAllowedValues(FieldTemplate template) {
        // A TreeSet sorts the names and drops repeats, so the signed-in user shows once even when
        // also in the team.
        Set<String> users = new TreeSet<>();
        LibraryTeam team = Database.DB.librariesUsers().get(template.getLibUUID());
        // When the database holds no team for this library, only the signed-in user is offered.
        if (team != null) {
            users.addAll(team.getUsers());
        }
        users.add(MementoAPI.GET.getUserName());
        return new ArrayList<>(users);
    }

    @Override
    protected List<String> getSelectedValues(UserFieldFilterRule rule, List<String> fieldValuesList) {
        // Keeps the order of the given list and only the names the rule holds. A name stored in
        // the rule but missing from the list is left out.
        return fieldValuesList.stream().filter(rule.users::contains).collect(Collectors.toList());
    }

    @Override
    protected StringConverter<String> getValuesStringConverter(FieldTemplate template) {
        // Shows the display name from the user profile in the database, while the stored value
        // stays the user name.
        return TextUtils.creteStringConverter(u -> Database.DB.getUserProfile(u).getDisplayName());
    }

    @Override
    protected void saveRuleItems(UserFieldFilterRule rule, ObservableList<String> selectedItems) {
        // Replaces the earlier set. LinkedHashSet keeps the order of selection and drops repeated
        // names.
        rule.users = new LinkedHashSet<>(selectedItems);
    }

    @Override
    public UserFieldFilterRule createDefaultRules() {
        return new UserFieldFilterRule();
    }

    public static class UserFieldFilterRule extends FilterMultipleValuesRulesBase {

        /**
         * Stored under the short key "u" when the rule is serialized.
         */
        @SerializedName("u")
        protected Set<String> users = new LinkedHashSet<>();

        /**
         * Usernames of every user object in the field, as a set, so repeats count once.
         */
        protected Set<String> getFieldValues(EntryField field) {
            return ((UserFieldController) field.getTemplate().getController()).getObjects(field).stream()
                    .map(UserFieldController.UserObject::getUsername).collect(Collectors.toSet());
        }

        /**
         * Returns the rule's own set, not a copy.
         */
        protected Set<String> getFilterValues(FieldTemplate template) {
            return users;
        }
    }
}
