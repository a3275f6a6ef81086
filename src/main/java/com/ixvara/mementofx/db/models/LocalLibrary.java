/*
 * Holds one library's local record: its id, owner, version counters, sort, group and library
 * options, filter id, title, icon, access right and optional encryption key. An instance is made
 * in one of three ways: as a brand-new library with a single default entry page, from a server
 * pull result, or as a copy of another instance. persist stores a separate copy in the libraries
 * map under the uuid and commits. structureCopy builds an unsaved library with a fresh uuid, plus
 * copies of this library's field templates that point at it.
 */
package com.ixvara.mementofx.db.models;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client3.MementoPullModelCommand3;
import com.ixvara.memento.client3.model.LibraryDescriptor3;
import com.ixvara.memento.client3.model.LibraryOptions3;
import com.ixvara.memento.client3.model.LibraryRightModel3;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.crypto.LibraryKeyItem;
import com.ixvara.mementofx.db.Database;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

public class LocalLibrary implements Serializable, Comparable<LocalLibrary>, ITitledObject {
    private String uuid;
    private String owner;

    private long modelVersion;
    private long dataVersion;
    private long workplaceVersion;

    /**
     * Starts as an empty sort list; copy and structureCopy build new SortOptions objects rather
     * than sharing this one.
     */
    private SortOptions sortOptions = new SortOptions();
    /**
     * setGroupOptions can put null here; getGroupOptions hands out a default object in that case.
     */
    private GroupOptions groupOptions = new GroupOptions();
    private LibraryOptions3 options;
    private String filterUUID;

    private String title;
    private String iconId;

    private LibraryRightModel3 right;
    private LibraryKeyItem libKey;

    /**
     * Versions start at 0 and the title stays null. The options get exactly one default entry page
     * with no fields, stored as a JSON string in mEntryPages.
     */
    public LocalLibrary(String uuid, String owner, String iconId) {
        this.uuid = uuid;
        this.owner = owner;
        this.iconId = iconId;
        this.options = new LibraryOptions3();
        EntryPages defaultPages = new EntryPages();
        defaultPages.getPages().add(EntryPages.createDefaultPage(Collections.emptyList()));
        this.options.mEntryPages = defaultPages.toJsonString();
    }

    /**
     * Only the model version, options, title and icon come from the pull. Data and workplace
     * versions stay 0, sort and group options are defaults, and right and libKey stay null.
     */
    public LocalLibrary(String uuid, MementoPullModelCommand3.PullModelResult pullModelResult, String owner) {
        this.uuid = uuid;
        this.modelVersion = pullModelResult.getModelVersion();
        this.options = pullModelResult.getLibraryOptions();
        this.title = pullModelResult.getTitle();
        this.iconId = pullModelResult.getIcon();
        this.owner = owner;
    }

    /**
     * Keeps the source uuid; copy fills in every other field.
     */
    public LocalLibrary(LocalLibrary library) {
        this.uuid = library.uuid;
        copy(library);
    }

    /**
     * Overwrites every field except uuid. Options, sort and group options and the key are rebuilt
     * through their copy constructors, while right is assigned by reference. When the source has
     * no key, this instance's current libKey is left as it is.
     */
    public void copy(LocalLibrary library) {
        this.modelVersion = library.modelVersion;
        this.dataVersion = library.dataVersion;
        this.workplaceVersion = library.workplaceVersion;
        this.options = new LibraryOptions3(library.options);
        // Scripts permissions are applied through the setter as well as through the
        // LibraryOptions3 copy constructor.
        this.options.setScriptsPermissions(library.options.mScriptsPermissions);
        this.sortOptions = new SortOptions(library.sortOptions);
        // Goes through getGroupOptions, so a null groupOptions on the source becomes a copy of a
        // default GroupOptions.
        this.groupOptions = new GroupOptions(library.getGroupOptions());
        this.filterUUID = library.filterUUID;
        this.title = library.title;
        this.iconId = library.iconId;
        this.right = library.right;
        this.owner = library.owner;

        if(library.libKey != null) {
            this.libKey = new LibraryKeyItem(library.libKey);
        }
    }

    /**
     * New library with a generated uuid, the current API user as owner and a fixed default folder
     * icon.
     */
    public static LocalLibrary create() {
        return new LocalLibrary(MyUUIDGenerator.generate(),
                MementoAPI.GET.getUserName(), "flat:folder_blue.png");
    }

    /**
     * Only options, title and icon are carried over. Versions, sort, group, filter, right and key
     * keep the defaults from create(). For example, "Books" becomes "Books" plus a space and the
     * localized copy postfix. Nothing is written to the database here.
     */
    public Pair<LocalLibrary, List<FieldTemplate>> structureCopy() {
        LocalLibrary copy = LocalLibrary.create();
        copy.options = new LibraryOptions3(this.options);
        copy.options.setScriptsPermissions(this.options.mScriptsPermissions);
        copy.title = this.title + " " + CommonStrings.getString("copy_item_postfix");
        copy.iconId = this.iconId;

        // Each template goes through createModel and back through FieldTemplate.create, which
        // yields a separate instance. It then gets a new uuid and the copy's library uuid, so none
        // of them share a uuid with the source fields.
        List<FieldTemplate> fields = ModelUtils.getFields(this.uuid).stream()
                .map(f -> {
                    FieldTemplate cf = FieldTemplate.create(ModelUtils.gson, f.createModel());
                    cf.setUuid(MyUUIDGenerator.generate());
                    cf.setLibUUID(copy.getUuid());
                    return cf;
                }).collect(Collectors.toList());


        return new Pair<>(copy, fields);
    }

    public LibraryKeyItem getLibKey() {
        return libKey;
    }

    public void setLibKey(LibraryKeyItem libKey) {
        this.libKey = libKey;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(long modelVersion) {
        this.modelVersion = modelVersion;
    }

    public LibraryOptions3 getOptions() {
        return options;
    }

    public void setOptions(LibraryOptions3 options) {
        this.options = options;
    }

    public long getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(long dataVersion) {
        this.dataVersion = dataVersion;
    }

    public SortOptions getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(SortOptions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public String getFilterUUID() {
        return filterUUID;
    }

    public void setFilterUUID(String filterUUID) {
        this.filterUUID = filterUUID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconId() {
        return iconId;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    public LibraryRightModel3 getRight() {
        return right;
    }

    public void setRight(LibraryRightModel3 right) {
        this.right = right;
    }

    /**
     * A copy is stored, so later changes to this object reach the database only on the next
     * persist. The entries cache for this uuid is dropped, so the next read rebuilds entries.
     */
    public void persist() {
        Database.DB.libraries().put(uuid, new LocalLibrary(this));
        ModelCache.invalidateEntriesCache(uuid);

        Database.DB.commit();
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Compares the stored owner with the user name currently reported by MementoAPI.
     */
    public boolean isOwner() {
        return getOwner().equals(MementoAPI.GET.getUserName());
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public GroupOptions getGroupOptions() {
        // Never returns null; the default built here is not saved into the field.
        return groupOptions != null ? groupOptions : new GroupOptions();
    }

    public void setGroupOptions(GroupOptions groupOptions) {
        this.groupOptions = groupOptions;
    }

    @Override
    public int compareTo(LocalLibrary o) {
        // Orders by title with String.compareTo, which is case-sensitive.
        return this.title.compareTo(o.title);
    }

    public String toString() {
        return this.title;
    }

    /**
     * A library counts as encrypted exactly when it holds a key item.
     */
    public boolean isEncrypted() {
        return this.libKey != null;
    }

    /**
     * Changes only the title and icon of the given descriptor's model, in place, and returns the
     * same object.
     */
    public LibraryDescriptor3 updateDescriptor(LibraryDescriptor3 descriptor) {
        descriptor.mModel.mTitle = this.getTitle();
        descriptor.mModel.mIcon = this.getIconId();
        return descriptor;
    }

    public long getWorkplaceVersion() {
        return workplaceVersion;
    }

    public void setWorkplaceVersion(long workplaceVersion) {
        this.workplaceVersion = workplaceVersion;
    }
}
