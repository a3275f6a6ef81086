package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItem;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase.ChoiceItems;
import com.ixvara.mementofx.fields.MapFieldController.MapObject;

import java.net.URI;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class FieldModelsTest {

    /**
     * A choice item created after one nested under a parent gets a code of its own.
     */
    @Test
    void choiceItemsCreatedAfterANestedOneGetTheirOwnCode() {
        ChoiceItems items = new ChoiceItems();
        ChoiceItem parent = items.create("Fruit");
        // Nested under the parent through the parent's code.
        ChoiceItem child = items.create("Apple", parent.getCode());
        ChoiceItem next = items.create("Vegetable");

        // Only checks that the codes differ, not what they are.
        assertNotEquals(child.getCode(), next.getCode());
    }

    /**
     * A location address with a slash reads back whole from its URI and writes the same URI again.
     */
    @Test
    void locationAddressWithASlashReadsBackWhole() {
        // As toURI writes it: the address escaped as a single path segment.
        URI uri = URI.create("content://com.ixvara.droidbase.map/1.0,2.0,0/Main%20St%201%2F2");
        // %2F is the escaped slash. It must decode into the address, not split it into another
        // path segment.
        MapObject location = MapObject.fromUri(uri);

        assertEquals("Main St 1/2", location.getAddress());
        // Round trip: toURI must escape the slash and the space again.
        assertEquals(uri, location.toURI());
    }
}
