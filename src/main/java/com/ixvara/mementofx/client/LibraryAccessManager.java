/*
 * Works out what the current user may do in one library, from the library's owner and a
 * LibraryRightModel3 held in an observable property. Permission checks return BooleanBindings: the
 * owner gets constant true bindings, while other users get bindings that recompute when setRight
 * replaces the right and, for edit and delete, when the entry list changes. Field checks are plain
 * booleans evaluated against the current right. Edit and delete levels can depend on the given
 * entries: either all are authored by the user, or each one matches a user-field condition.
 */
package com.ixvara.mementofx.client;

import com.ixvara.memento.client3.model.FieldRightModel3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.memento.client3.model.RightConditionModel3;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.UserFieldController;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.math.NumberUtils;

public class LibraryAccessManager {
    /**
     * Held in a property so the non-owner bindings depend on it and update when setRight replaces
     * it.
     */
    private SimpleObjectProperty<LibraryRightModel3> right;
    private String user;
    /**
     * Entries that the edit and delete checks judge; the library-only constructors pass an empty
     * list, which makes levels 2 and 3 false.
     */
    private ObservableList<Entry> entries;
    private String owner;

    /**
     * The library must exist, because the next constructor reads its owner.
     */
    public LibraryAccessManager(String libUUID) {
        this(Database.DB.libraries().get(libUUID));
    }

    public LibraryAccessManager(LocalLibrary library) {
        this(library, FXCollections.<Entry>emptyObservableList());
    }

    public LibraryAccessManager(LocalLibrary library, ObservableList<Entry> entries) {
        owner = library.getOwner();
        right = new SimpleObjectProperty<LibraryRightModel3>(library.getRight());
        // The user name is read once, so later checks compare against the user at construction
        // time.
        user = MementoAPI.GET.getUserName();
        this.entries = entries;
    }

    public void setRight(LibraryRightModel3 right) {
        this.right.setValue(right);
    }

    public boolean isOwner(){
        // The owner bypasses every right check below.
        return owner.equals(user);
    }

    public BooleanBinding canRead(){
        // Any non-zero read level allows reading.
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() ->
                    right.getValue() != null && right.getValue().mRead != 0, right);
    }

    public BooleanBinding canCreate(){
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() ->
                    right.getValue() != null && right.getValue().mCreate, right);
    }

    /**
     * Unlike canEdit, only write level 1 counts here, because this check ignores the entries.
     */
    public BooleanBinding canEditAny(){
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() ->
                    right.getValue() != null && right.getValue().mWrite == 1, right);
    }

    public BooleanBinding canCopyStructure(){
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() ->
                    right.getValue() != null && right.getValue().isCanCopyStructure(), right);
    }


    /**
     * Write level 1 allows any entry. Level 2 needs every given entry to be authored by the user,
     * and level 3 needs every entry to satisfy at least one write condition. With no entries,
     * levels 2 and 3 are false. Example: level 2 with two entries, one by another author, gives
     * false.
     */
    public BooleanBinding canEdit(){
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() -> {
                if (right.getValue() != null) {
                    if (right.getValue().mWrite == 1)
                        return true;
                    else if (right.getValue().mWrite == 2 && entries.size() > 0 && isMyItems()) {
                        return true;
                    }
                    else if (right.getValue().mWrite == 3 && entries.size() > 0 && isConditionTrue("write")) {
                        return true;
                    }
                }
                return false;
            }, right, entries);
    }

    /**
     * Returns true for an empty list, so callers check the size first; an entry with a null author
     * does not count as the user's.
     */
    private boolean isMyItems() {
        for(Entry i : entries) {
            if (!(i.getAuthor() != null && i.getAuthor().equals(user))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same levels as canEdit, read from the delete level and the delete conditions.
     */
    public BooleanBinding canDelete(){
        if (isOwner())
            return Bindings.createBooleanBinding(() -> true);
        else
            return Bindings.createBooleanBinding(() -> {
                if (right.getValue() != null) {
                    if (right.getValue().mDelete == 1) {
                        return true;
                    }
                    else if (right.getValue().mDelete == 2 && entries.size() > 0 && isMyItems()) {
                        return true;
                    }
                    else if (right.getValue().mDelete == 3 && entries.size() > 0 && isConditionTrue("delete")) {
                        return true;
                    }
                }
                return false;
            } ,right, entries);
    }

    public boolean isFieldVisible(FieldTemplate field){
        return isFieldVisible(field, false);
    }

    /**
     * Hidden fields are dropped first unless displayHidden is set. After that, the owner or a null
     * right sees every field, a field with no permission of its own is visible, and a field with
     * one is visible only at level 1.
     */
    public boolean isFieldVisible(FieldTemplate field, boolean displayHidden){
        if (!displayHidden && field.isHidden())
            return false;

        if (isOwner() || right.getValue() == null)
            return true;

        FieldRightModel3 fieldPemission = right.getValue().findFieldByNumber(field.getNumber());
        if (fieldPemission == null)
            return true;
        return fieldPemission.getRight() == 1;
    }

    public boolean isFieldVisible(EntryField field){
        return isFieldVisible(field.getTemplate());
    }


    /**
     * Hidden fields are never editable, even for the owner. Non-owners may edit only fields with
     * no permission entry, so an entry at any level, even 1, makes the field read-only.
     */
    public boolean isFieldEditable(FieldTemplate field){
        if (field.isHidden()){
            return false;
        }

        if (isOwner() || right.getValue() == null)
            return true;

        FieldRightModel3 fieldPemission = right.getValue().findFieldByNumber(field.getNumber());
        return fieldPemission == null;
    }

    public boolean isFieldEditable(EntryField field){
        return isFieldEditable(field.getTemplate());
    }

    /**
     * Same as the UUID constructor, with an empty entry list.
     */
    public static LibraryAccessManager get(String libUUID) {
        LocalLibrary library =
                Database.DB.libraries().get(libUUID);
        return new LibraryAccessManager(library);
    }

    public Collection<FieldTemplate> visibleFields(Collection<FieldTemplate> fields, boolean displayHidden) {
        return fields.stream().filter(f -> isFieldVisible(f, displayHidden)).collect(Collectors.toList());
    }

    /**
     * Uses the default hidden handling, so hidden templates are left out of the result.
     */
    public Map<String, FieldTemplate> visibleFields(Map<String, FieldTemplate> fields) {
        return fields.entrySet().stream().
                filter(f -> isFieldVisible(f.getValue())).
                collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Each entry needs at least one true condition for this right type; a single entry with none
     * makes the whole check false, and an empty condition list fails every entry. Example: with
     * conditions on fields 3 and 5, an entry whose field 5 contains the user passes.
     */
    private boolean isConditionTrue(String rightType) {
        for(Entry item : entries) {
            // A one-element array lets the lambda set the flag, since captured locals must be
            // effectively final.
            final boolean[] haveTrueCondition = {false};
            right.getValue().getConditionsByRight(rightType).forEach(c -> {
                if (isConditionTrue(c, item)) {
                    haveTrueCondition[0] = true;
                }
            });
            if(!haveTrueCondition[0])
                return false;
        }
        return true;
    }


    private boolean isConditionTrue(RightConditionModel3 c, Entry item) {
        // The condition text is taken as a field number; non-numeric text becomes -1.
        EntryField field = item.getField(NumberUtils.toInt(c.getCondition(), -1));
        // Only a non-empty user field can satisfy a condition; its controller then checks whether
        // the field contains the current user.
        if (field == null || field.isEmptyValue() ||
                !(field.getController() instanceof UserFieldController)) {
            return false;
        }

        return ((UserFieldController) field.getController()).isContainsUser(field, user);
    }

    /**
     * Builds a manager over just this entry, so write levels 2 and 3 judge that one entry, and
     * also requires the field itself to be editable.
     */
    public static boolean isEditable(Entry entry, FieldTemplate fieldTemplate) {
        LibraryAccessManager lam = new LibraryAccessManager(
                Database.DB.libraries().get(entry.getLibUUID()),
                FXCollections.observableArrayList(entry));
        return lam.canEdit().get() && lam.isFieldEditable(fieldTemplate);
    }
}
