/*
 * Checks that CommonStrings reads plain strings and plural forms from the bundle once the test
 * support has started. A missing key must come back as itself. For "entries.count", 1 takes the
 * singular form while 0 and 5 both take the plural.
 */
package com.ixvara.resources;

import com.ixvara.mementofx.MementoTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CommonStringsTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(false);
    }

    @Test
    void stringsAndPluralsComeFromTheBundle() {
        assertEquals("None", CommonStrings.getString("none"));
        // A key the bundle lacks shows as the key itself.
        assertEquals("no.such.key", CommonStrings.getString("no.such.key"));
        assertEquals("1 entry", CommonStrings.getPlural("entries.count", 1));
        assertEquals("0 entries", CommonStrings.getPlural("entries.count", 0));
        assertEquals("5 entries", CommonStrings.getPlural("entries.count", 5));
    }
}
