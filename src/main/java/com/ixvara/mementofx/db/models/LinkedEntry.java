/*
 * Entry that reuses another entry's model source, field map and library uuid, and adds its own
 * list of attribute fields.
 */
package com.ixvara.mementofx.db.models;

import java.util.List;

public class LinkedEntry extends Entry {

    private List<EntryField> attributes;

    public LinkedEntry(Entry entry, List<EntryField> attributes){
        modelSource = entry.modelSource;
        fieldMap = entry.fieldMap;
        libUUID = entry.libUUID;
        this.attributes = attributes;
    }
}
