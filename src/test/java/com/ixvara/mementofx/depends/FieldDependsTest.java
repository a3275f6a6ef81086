/*
 * Checks a visibility dependency between a boolean master field and a string note that appears in
 * the entry title. Each case saves one dependency that shows the note when the master is checked,
 * sets the master's value and builds the title. With "only when editing" off, done = 1 keeps the
 * note in the title and done = 0 empties it. With it on, the unchecked master leaves the title
 * alone.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.FieldUsage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FieldDependsTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(false);
    }

    /**
     * The note shows only while "Done" is checked; a dependency kept for editing only leaves the
     * entry's view alone.
     */
    @ParameterizedTest
    @CsvSource({"false, 1, Call Ann", "false, 0, ''", "true, 0, Call Ann"})
    void dependentFieldIsHiddenByItsMasterValue(boolean onlyWhenEdit, int done, String title) {
        String libUUID = MementoTestSupport.library().getUuid();
        FieldTemplate master = MementoTestSupport.template(libUUID, "Done", "ft_boolean", 0);
        FieldTemplate note = MementoTestSupport.template(libUUID, "Note", "ft_string", 1);
        // The note is shown in the title, so the title shows whether the note is visible.
        note.setUsage(FieldUsage.USAGE_IN_TITLE);
        // As the dependency editor ticks the master value under the slave state and saves.
        FieldDependOptions.FieldDependOptionItem depend = new FieldDependOptions.FieldDependOptionItem(
                master.getNumber(), VisibleFieldDependType.CODE, onlyWhenEdit);
        // Takes the first value each list offers, which serve as "visible" for the note and
        // "checked" for the master.
        DependValue visible = FieldDependOptions.types.get(VisibleFieldDependType.CODE).getSlaveStateValues(note).get(0);
        DependValue checked = ((IDependMasterField) master.getController()).getDependMasterValues(master).get(0);
        depend.set(visible.getCode(), checked.getCode(), true);
        // Saving writes the single dependency into the note's options, where building the title
        // looks for it.
        new FieldDependOptions(new ArrayList<>(Collections.singletonList(depend))).save(note);

        Entry entry = Entry.createEmpty(Arrays.asList(master, note), libUUID);
        // The int content 1 stands for checked and 0 for unchecked.
        entry.getField(master.getUuid()).getContent().setIntContent(done);
        entry.getField(note.getUuid()).getContent().setStringContent("Call Ann");
        entry.buildTitle();

        assertEquals(title, entry.getTitle());
    }
}
