/*
 * Records which field numbers of one entry changed in a save, for later cloud sync.
 */
package com.ixvara.mementofx.db.models;

import java.io.Serializable;
import java.util.Arrays;

public class EntryCommitItem implements Serializable {
    private String entryUUID;
    private Integer[] fieldNumbers;

    public EntryCommitItem(String entryUUID, Integer[] fieldNumbers) {
        this.entryUUID = entryUUID;
        this.fieldNumbers = fieldNumbers;
    }

    /**
     * Returns a new item without that number and leaves this one unchanged. It removes every
     * occurrence, so duplicates go too.
     */
    public EntryCommitItem createCopyWithoutField(int deleteFieldNumber) {
        return new EntryCommitItem(this.entryUUID, Arrays.stream(this.fieldNumbers).filter(t -> t != deleteFieldNumber).toArray(t -> new Integer[t]));
    }

    public boolean hasFieldNumber(int number) {
        for (int i = 0; i < this.fieldNumbers.length; ++i) {
            // Each Integer is unboxed for the comparison with the int, so values are compared, not
            // references.
            if (this.fieldNumbers[i] == number) return true;
        }
        return false;
    }

    public Integer[] getFieldNumbers() {
        return fieldNumbers;
    }

    public String getEntryUUID() {
        return entryUUID;
    }
}
