/*
 * Checks that an entry window's controller keeps only the comments posted for its own entry. Two
 * empty entries of one library are persisted, a ViewEntryStage is opened for one of them, and its
 * private controller is reached by reflection. One AddCommentEvent per entry is posted on the FX
 * thread, and the controller is then unsubscribed from the event bus. Its private comment list,
 * also read by reflection, must hold the shown entry's comment alone.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.memento.client3.model.EntryCommentModel3;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.cache.LibrariesCommentsCache;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.AddCommentEvent;
import com.ixvara.mementofx.stages.ViewEntryStage;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ViewEntryStageControllerTest {

    private static EntryCommentModel3 comment(Entry entry) {
        EntryCommentModel3 comment = new EntryCommentModel3();
        // The comment is matched to its entry by this UUID; the message repeats it, so a failure
        // shows which entry's comment got through.
        comment.entryId = entry.getUUID();
        comment.message = "on " + entry.getUUID();
        return comment;
    }

    /** An open entry window lists the comments added to its entry, and not those of the others. */
    @Test
    void addedCommentShowsOnlyInItsEntrysWindow() throws Throwable {
        MementoTestSupport.start(true);
        LibrariesCommentsCache.GET.init();
        LocalLibrary library = MementoTestSupport.library();
        FieldTemplate title = MementoTestSupport.template(library.getUuid(), "Title", "ft_string", 0);
        MementoTestSupport.storeFields(title);
        Entry shown = Entry.createEmpty(List.of(title), library.getUuid());
        shown.persist();
        Entry other = Entry.createEmpty(List.of(title), library.getUuid());
        other.persist();

        ViewEntryStage[] stage = new ViewEntryStage[1];
        MementoTestSupport.onFx(() -> stage[0] = new ViewEntryStage(library, shown));
        Field controllerField = ViewEntryStage.class.getDeclaredField("controller");
        controllerField.setAccessible(true);
        ViewEntryStageController controller = (ViewEntryStageController) controllerField.get(stage[0]);
        EntryCommentModel3 own = comment(shown);
        // The other entry's comment is posted first, so an empty or shorter list cannot pass by
        // accident, and the controller is unsubscribed in the same FX task so that events posted
        // later in the run leave it alone.
        MementoTestSupport.onFx(() -> {
            MementoApp.postEvent(new AddCommentEvent(library.getUuid(), comment(other)));
            MementoApp.postEvent(new AddCommentEvent(library.getUuid(), own));
            MementoApp.app.getEventBus().unsubscribe(controller);
        });

        Field listField = ViewEntryStageController.class.getDeclaredField("entryCommentsList");
        listField.setAccessible(true);
        // Comparing with List.of(own) requires exactly one element, so a duplicate delivery or the
        // other entry's comment fails the check.
        assertEquals(List.of(own), listField.get(controller));
    }
}
