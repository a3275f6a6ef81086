/*
 * Wraps a stored entry model as a map of editable fields keyed by template UUID. It adds lazy
 * title and hint text, sorting comparators, and the save path. Saving rebuilds a model from the
 * current fields and writes it to the library's entries map. Before replacing the held model, it
 * compares the new model with the old one to queue a cloud commit that lists the changed field
 * numbers. The held model therefore always reflects the last load or save, and every diff depends
 * on it. editField wraps that save in the before-save and after-save triggers, search indexing and
 * a change event.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.memento.client3.model.FieldValueModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.depends.VisibleFieldDependType;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.AttributeSource;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.IColoredField;
import com.ixvara.mementofx.fields.IFieldListEditable;
import com.ixvara.mementofx.history.EntryRevision;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.search.Search;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.widgets.ListWidgetBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class Entry implements AttributeSource.IAttributesHostObject, IEntryFieldsHost {
    /**
     * Last loaded or saved model. It supplies the UUID, times, author and status, and it is the
     * baseline that createEntryCloudCommit diffs against.
     */
    protected EntryModel3 modelSource;
    protected Map<String, EntryField> fieldMap = new HashMap<>();
    protected String libUUID;
    /**
     * Manual sort position read from the special order field. When null, getManualOrder falls back
     * to the creation time.
     */
    protected Double orderTime;

    public static Entry create(EntryModel3 modelSource, Collection<FieldTemplate> templates, String libUUID) {
        Entry entry = new Entry();
        entry.fillFieldMap(modelSource, templates);
        entry.modelSource = modelSource;
        entry.libUUID = libUUID;
        return entry;
    }

    /**
     * Indexes stored values by field number, so two values with the same number make toMap throw.
     * Each template gets its stored value, or a default empty field if none exists. Existing
     * fieldMap entries are overwritten, not cleared. The order value is parsed only when numeric:
     * for example, content "12.5" gives 12.5, while "abc" or a missing value gives null.
     */
    public void fillFieldMap(EntryModel3 modelSource, Collection<FieldTemplate> templates) {
        Map<Integer, FieldValueModel3> valueModelMap = modelSource.mFieldValues.stream().collect(Collectors.toMap(fvm -> fvm.getNumber(), fvm -> fvm));

        templates.forEach(t -> fieldMap.put(t.getUuid(),
                (valueModelMap.containsKey(t.getNumber()) ? EntryField.create(t, valueModelMap.get(t.getNumber()))
                            : EntryField.createDefault(t))));
        FieldValueModel3 orderFieldValue = valueModelMap.get(FieldValueModel3.FIELD_NUMBER_FOR_ENTRY_ORDER);
        this.orderTime = orderFieldValue != null && NumberUtils.isNumber(orderFieldValue.mContent)
            ? NumberUtils.toDouble(orderFieldValue.mContent) : null;
    }

    /**
     * Builds from ready fields only, leaving modelSource null. The UUID, time, status and save
     * methods all need a model set before they are used.
     */
    public static Entry create(Collection<EntryField> fields, String libUUID) {
        Entry entry = new Entry();
        entry.fieldMap = fields.stream().collect(Collectors.toMap((v) -> v.getTemplate().getUuid(), (v) -> v));
        entry.libUUID = libUUID;
        return entry;
    }

    /**
     * Gives a new entry a generated UUID with creation and edit time set to the same current
     * timestamp, plus the current user as author. Every template starts with default empty
     * content.
     */
    public static Entry createEmpty(Collection<FieldTemplate> templateList, String libUUID) {
        Entry entry = new Entry();
        entry.fieldMap = templateList.stream().collect(Collectors.toMap(FieldTemplate::getUuid, EntryField::createDefault));
        long ts = new Date().getTime();
        entry.modelSource = new EntryModel3(MyUUIDGenerator.generate(), ts, ts, EntryModel3.STATUS_NORMAL);
        entry.modelSource.mAuthor = MementoAPI.GET.getUserName();
        entry.libUUID = libUUID;
        return entry;
    }

    /**
     * Walks the fields of the revision's entry and substitutes the revision's changed field where
     * findField finds one, keeping the old field otherwise. The model comes from the current
     * entry, so the UUID, times and status are those of the live entry, not the revision.
     */
    public static Entry createByRevision(EntryRevision changeRevision, String libUUID, Entry currentEntry) {
        Entry entry = new Entry();
        entry.fieldMap = changeRevision.getEntry().getFields().stream()
                .map(ef -> {
                    EntryField newEntryField = changeRevision.findField(ef.getTemplate().getUuid());
                    return newEntryField == null ? ef : newEntryField;
                }).collect(Collectors.toMap(ef -> ef.getTemplate().getUuid(), ef -> ef));
        entry.modelSource = currentEntry.modelSource;
        entry.libUUID = libUUID;
        return entry;
    }

    public void setAuthor(String userName) {
        modelSource.mAuthor = userName;
    }

    public Collection<EntryField> getFields() {
        return fieldMap.values();
    }

    public List<EntryField> getSortedFields() {
        return getSortedFieldStream().collect(Collectors.toList());
    }

    public Stream<EntryField> getFieldStream() {
        return fieldMap.values().stream();
    }

    /**
     * Sorting uses EntryField.compareTo, which orders by template.
     */
    public Stream<EntryField> getSortedFieldStream() {
        return fieldMap.values().stream().sorted();
    }

    /**
     * Keeps status fields that have a value and that the library access rules let the user see, in
     * template order.
     */
    public List<EntryField> getStatusFields() {
        LibraryAccessManager libraryAccess = LibraryAccessManager.get(libUUID);
        return getSortedFieldStream()
                .filter(t -> t.getTemplate().isStatus() && !t.isEmptyValue() && libraryAccess.isFieldVisible(t))
                .collect(Collectors.toList());
    }

    /**
     * Cache flag for title and hint. buildTitle sets it; only copyFromModel clears it. Field edits
     * made without a save therefore leave a stale title until buildTitle runs again.
     */
    private boolean buildTitle = false;
    private String title;
    private String hint;

    public String getUUID() {
        return modelSource.getUUID();
    }

    public String getTitle() {
        checkBuildTitle();
        return this.title;
    }

    public String getHint() {
        checkBuildTitle();
        return this.hint;
    }

    public String getLibUUID() {
        return libUUID;
    }

    private void checkBuildTitle() {
        if (! buildTitle) {
            buildTitle();
        }
    }

    public void buildTitle() {
        LibraryAccessManager libraryAccess = LibraryAccessManager.get(libUUID);
        buildTitle(libraryAccess);
    }

    private void buildTitle(LibraryAccessManager libraryAccess) {
        // Title and hint use the same filter: the right flag, a non-empty value, visible by access
        // rules, and not hidden by a field dependency.
        this.title = getFieldStringValues(t -> t.getTemplate().isTitle() && !t.isEmptyValue() && libraryAccess.isFieldVisible(t) && !isInvisibleBecauseDependence(t));
        this.hint = getFieldStringValues(t -> t.getTemplate().isHint() && !t.isEmptyValue() && libraryAccess.isFieldVisible(t) && !isInvisibleBecauseDependence(t));
        buildTitle = true;
    }

    /**
     * Only fields that declare a dependency are checked, so fields without one are never hidden
     * here.
     */
    private boolean isInvisibleBecauseDependence(EntryField t) {
        return t.getTemplate().isHaveDepend() && !VisibleFieldDependType.isVisibleFieldOnView(this, t);
    }

    public void checkBuildTitle(LibraryAccessManager libraryAccess) {
        if (! buildTitle) {
            buildTitle(libraryAccess);
        }
    }

    /**
     * The delimiter comes from the first matching field in HashMap iteration order, while the
     * joined values are in template order. An empty delimiter becomes a space: for example, title
     * fields "John" and "Smith" with no delimiter give "John Smith". If no field matches, the
     * result is "".
     */
    private String getFieldStringValues(Predicate<EntryField> predicate) {
        Collection<EntryField> values = fieldMap.values();
        EntryField sampleValue = values.stream().filter(predicate).findFirst().orElse(null);
        if (sampleValue == null) return "";

        String delimiter = sampleValue.getTemplate().getController().getJsonOptions(sampleValue.getTemplate()).fieldDelimiter;
        return values.stream().filter(predicate).sorted().map(EntryField::getStringValue)
                .collect(Collectors.joining(StringUtils.isEmpty(delimiter) ? " " : delimiter));
    }

    public boolean isHaveThumb() {
        return fieldMap.values().stream().anyMatch(t -> t.getTemplate().isIcon());
    }

    public boolean isHaveColor() {
        return fieldMap.values().stream().anyMatch(t -> t.getTemplate().isEntryColor());
    }

    /**
     * Uses the first icon field found. The URI comes from that field's controller, and the result
     * is null when no field is marked as the icon.
     */
    public String getThumbURI() {
        final EntryField thumbFieldValue = fieldMap.values().stream().filter(f -> f.getTemplate().isIcon()).findFirst().orElse(null);
        return thumbFieldValue != null ? thumbFieldValue.getTemplate().getController().getListThumbURI(thumbFieldValue) : null;
    }

    public EntryField getIconField() {
        return fieldMap.values().stream().filter(f -> f.getTemplate().isIcon()).findFirst().orElse(null);
    }

    /**
     * Linear scan by template number, returning the first match in map order.
     */
    @Override
    public EntryField getField(int templateNumber) {
        for (EntryField ef : fieldMap.values()) {
            if (ef.getTemplate().getNumber() == templateNumber) {
                return ef;
            }
        }
        return null;
    }

    public EntryField getField(String templateUUID) {
        return fieldMap.get(templateUUID);
    }

    /**
     * Entries without the sort field go before those with it; two missing fields (both null)
     * compare as equal. Otherwise the controller decides the order.
     */
    public Comparator<Entry> getFieldComparator(FieldControllerBase controller, String sortFieldUUID) {
        return (e1, e2) -> {
            EntryField f1 = e1.getField(sortFieldUUID);
            EntryField f2 = e2.getField(sortFieldUUID);
            return f1 == f2 ? 0 :
                   f1 == null ? -1 :
                   f2 == null ? 1 : controller.compare(f1, f2);
        };
    }

    public Comparator<Entry> getCreationDateComparator() {
        return Comparator.comparingLong(e -> e.modelSource.mCreateTime);
    }

    /**
     * For example, with no order value and a creation time of 1000, the result is 1000.0, so
     * unordered entries sort by age among ordered ones.
     */
    public double getManualOrder() {
        return orderTime != null ? orderTime.doubleValue() : this.modelSource.mCreateTime;
    }

    public Comparator<Entry> getManualOrderComparator() {
        return Comparator.comparingDouble(Entry::getManualOrder);
    }

    public long getCreateTime() {
        return modelSource.mCreateTime;
    }

    /**
     * Copies the header of the held model and stamps the edit time now. It then adds a fresh model
     * built from each current field and attaches the manual order if one is set.
     */
    public EntryModel3 createModel() {
        EntryModel3 model = new EntryModel3(modelSource);
        model.mEditTime = new Date().getTime();
        fieldMap.values().stream().forEach(f -> model.mFieldValues.add(f.createModel()));
        if (this.orderTime != null) {
            model.addOrder(this.orderTime);
        }
        return model;
    }

    /**
     * Saves without running scripts or rebuilding the title. The status difference alone is enough
     * to queue a cloud commit.
     */
    public void changeStatus(int status) {
        EntryModel3 model = createModel();
        model.setStatus(status);
        persist(model);
    }

    public int getStatus() {
        return this.modelSource.getStatus();
    }

    /**
     * Saves locally first, then starts a push of the library's pending entries so the new commit
     * is included.
     */
    public void persistAndPush() {
        persist();
        new PushEntriesService(getLibUUID()).start();
    }

    /**
     * Scripts run first so calculated values land in the saved model, and the title is rebuilt
     * from those values.
     */
    public void persist() {
        calc();
        buildTitle();
        persist(createModel());
    }

    /**
     * Adds the model to the caller's map instead of writing the database. It neither runs scripts
     * nor commits nor invalidates the cache, but still queues the cloud commit. The held model is
     * replaced only after the diff, so the diff compares against the previous state.
     */
    public void batchPersist(Map<String, EntryModel3> entriesMap) {
        buildTitle();
        EntryModel3 model = createModel();
        entriesMap.put(getUUID(), model);
        createEntryCloudCommit(model);
        this.modelSource = model;
    }

    public void calc() {
        new ScriptHelper().calc(this);
    }

    private void persist(EntryModel3 model) {
        Database.DB.entries(this.libUUID).put(getUUID(), model);
        createEntryCloudCommit(model);
        Database.DB.commit();

        ModelCache.invalidateEntriesCache(this.libUUID);
        this.modelSource = model;
    }

    public Entry copy(Collection<FieldTemplate> templates) {
        return copy(templates, MyUUIDGenerator.generate());
    }

    /**
     * Builds the copy's fields from this entry's current model. It then clears the copy's model
     * field list, since fields live in fieldMap and are rebuilt on save. The copy takes the new
     * UUID, the current time as creation time, and the current user as author.
     */
    public Entry copy(Collection<FieldTemplate> templates, String entryUUID) {
        Entry copy = Entry.create(this.createModel(), templates, this.libUUID);
        copy.modelSource.mFieldValues.clear();
        copy.modelSource.mUUID = entryUUID;
        copy.modelSource.mCreateTime = new Date().getTime();
        copy.modelSource.mAuthor = MementoAPI.GET.getUserName();
        return copy;
    }

    /**
     * A field counts as changed if the old model lacks its number or it differs in full. For
     * example, with old field 3 = "a", new field 3 = "b", and new field 5 absent before, the
     * result is [3, 5]. A commit is queued if any field changed or the status differs.
     */
    private void createEntryCloudCommit(EntryModel3 model) {
        Integer[] changeFieldNumbers = model.mFieldValues.stream().filter(f -> {
            FieldValueModel3 oldValue = this.modelSource.getFieldByNumber(f.mNumber);
            return oldValue == null || !oldValue.isTotalEqual(f);
        }).map(f -> f.mNumber).toArray(t -> new Integer[t]);
        if (changeFieldNumbers.length > 0 || model.getStatus() != this.modelSource.getStatus()) {
            Database.DB.putEntriesCloudCommit(libUUID, new EntryCommitItem(getUUID(), changeFieldNumbers));
        }
    }

    public String getAuthor() {
        return this.modelSource.mAuthor;
    }

    public Date getCreationTime() {
        return new Date(this.modelSource.mCreateTime);
    }

    public Date getLastModifiedTime() {
        return new Date(this.modelSource.mEditTime);
    }

    /**
     * Case-insensitive match on the template title, returning the first hit in map order.
     */
    public EntryField getFieldByName(String name) {
        return fieldMap.values().stream().filter(f -> f.getTemplate().getTitle().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Requires both the color flag and an IColoredField controller, so the cast in getColor cannot
     * fail.
     */
    public EntryField getColorField() {
        for (EntryField ef : this.fieldMap.values()) {
            if (ef.getTemplate().isEntryColor() && ef.getTemplate().getController() instanceof IColoredField) {
                return ef;
            }
        }
        return null;
    }

    public Integer getColor() {
        EntryField colorField = getColorField();
        return colorField != null ? ((IColoredField) colorField.getTemplate().getController()).getColor(colorField) : null;
    }

    public void putField(EntryField field) {
        fieldMap.put(field.getTemplate().getUuid(), field);
    }

    /**
     * Returns an empty list when the user cannot edit the library. Otherwise it returns, in
     * template order, the numbers of fields whose controller allows list editing for that template
     * and that access rules mark editable.
     */
    public List<Integer> getFieldListEditableNumbers() {
        LibraryAccessManager libraryAccess = LibraryAccessManager.get(libUUID);
        if (libraryAccess.canEdit().get()) {
            return fieldMap.values().stream().sorted()
                .filter( f -> f.getTemplate().getController() instanceof IFieldListEditable &&
                    ((IFieldListEditable)f.getTemplate().getController()).isEditInList(f.getTemplate()) &&
                        libraryAccess.isFieldEditable(f))
                        .map(f -> f.getTemplate().getNumber()).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Adopts the other entry's model and clears the title cache. It then refills fields using the
     * other entry's templates; fields for templates it lacks stay as they were.
     */
    public void copyFromModel(Entry entry) {
        this.modelSource = entry.modelSource;
        buildTitle = false;
        fillFieldMap(modelSource, entry.fieldMap.values().stream().map(f -> f.getTemplate()).collect(Collectors.toList()));
    }

    public Entry setOrderTime(Double order) {
        this.orderTime = order;
        return this;
    }

    /**
     * A copy of the content is taken before onSave so a veto can restore it. If the before-save
     * trigger returns false, the field is rolled back, onRollback runs, and nothing is saved.
     * Otherwise the entry is saved and pushed, indexed unless the library is encrypted, announced
     * on the event bus, and the after-save trigger runs asynchronously.
     */
    public <T> void editField(LocalLibrary library, EntryField entryField, T newValue, BiConsumer<T, EntryField> onSave, Runnable onRollback) {
        FieldContent oldContent = entryField.getContent().copy();
        onSave.accept(newValue, entryField);
        TriggerScriptScope scopeVars = new TriggerScriptScope(library).setEntry(this, false).setField(entryField);
        if (! TriggersManager.INSTANCE.event(TriggerEvents.MODIFY_FIELD, TriggerMoments.BEFORE_SAVE, scopeVars)) {
            entryField.rollback(oldContent);
            onRollback.run();
            return;
        }

        this.persistAndPush();
        if (! library.isEncrypted()) {
            Search.GET.index(libUUID, this);
        }
        MementoApp.app.getEventBus().post(new ChangeEntryEvent(this, false).setOnlyRefreshList(true).setChangeField(entryField.getTemplate())).now();

        TriggersManager.INSTANCE.eventAsync(TriggerEvents.MODIFY_FIELD, TriggerMoments.AFTER_SAVE, scopeVars.setEntry(this).setField(entryField));
    }

    /**
     * An empty key or the "none" option gives "". The name and description options map to the
     * title and hint. Any other value is treated as a template UUID, giving "" when no field
     * matches.
     */
    public String obtainFieldValue(String rowField) {
        if (StringUtils.isEmpty(rowField) || ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_NONE.equals(rowField)) return "";
        if (ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_ENTRY_NAME.equals(rowField)) {
            return getTitle();
        } else if (ListWidgetBuilder.ListWidgetOptions.ROW_FIELD_ENTRY_DESCRIPTION.equals(rowField)) {
            return getHint();
        } else {
            EntryField widgetField = getField(rowField);
            return widgetField != null ? widgetField.getStringValue() : "";
        }
    }
}
