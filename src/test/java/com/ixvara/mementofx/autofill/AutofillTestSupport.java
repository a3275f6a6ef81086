package com.ixvara.mementofx.autofill;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.autofill.SourceProduct;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.AutoFillEvent;
import com.ixvara.mementofx.fields.StringFieldController;
import com.ixvara.mementofx.stages.IEditEntryLayoutBuilderStage;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;

/**
 * A new entry's edit layout in a new library whose field 0, the string field "Name", holds the
 * autofill rules: searched and picked from as the Name editor and the edit window do.
 */
public final class AutofillTestSupport {
    private final LocalLibrary library = MementoTestSupport.library();
    private final Entry entry;
    private final EntryLayoutBuilder builder;
    private final AutofillRules rules;
    private final DesktopAutoFillSourceBase source;
    private final DesktopAutoFillSourceBase.SourceExecutionContext context;

    /**
     * The fields after Name come as title and type pairs, numbered from 1.
     */
    public AutofillTestSupport(AutofillRules rules, String... titlesAndTypes) throws Throwable {
        List<FieldTemplate> templates = new ArrayList<>();
        templates.add(MementoTestSupport.template(library.getUuid(), "Name", "ft_string", 0));
        ((StringFieldController) templates.get(0).getController()).setAutofillRules(templates.get(0), rules);
        // Titles and types are read in pairs, so an odd count fails on the missing type. The field
        // number is i / 2 + 1: the pair at i = 0 becomes field 1, and the pair at i = 4 becomes
        // field 3.
        for (int i = 0; i < titlesAndTypes.length; i += 2) {
            templates.add(MementoTestSupport.template(library.getUuid(), titlesAndTypes[i], titlesAndTypes[i + 1], i / 2 + 1));
        }
        MementoTestSupport.storeFields(templates.toArray(new FieldTemplate[0]));
        // As the library editor puts the fields on the default page.
        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        // Every field, Name included, is placed on the default page. pick later saves only fields
        // that have a node in the built layout.
        templates.forEach(t -> pages.getDefaultPage()._fieldIndexes.add(t.getNumber()));
        library.getOptions().mEntryPages = pages.toJsonString();
        library.persist();
        entry = Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid());
        builder = new EntryLayoutBuilder(library, new EntryLayoutBuilder.EditEntryFieldBuilder(), () -> { }, "edit_entry_layout_type");
        MementoTestSupport.onFx(() -> builder.build(entry));
        // As the Name editor reads its stored rules and sets up its suggestions.
        FieldTemplate name = entry.getField(0).getTemplate();
        // The rules are read back from the stored Name template, not taken from the argument.
        // Search and pick therefore run on what storing kept.
        this.rules = ((StringFieldController) name.getController()).getAutofillRules(name);
        source = DesktopAutoFillSourceBase.getSource(this.rules);
        context = source.createExecutionContext(this.rules, library);
    }

    /**
     * The suggestions for the text typed into Name.
     */
    public List<SourceProduct> search(String text) throws Exception {
        return source.executeRequest(text, "text", context);
    }

    /**
     * Fills the layout from the picked suggestion as the edit window does, then saves the layout
     * into the entry as Save does.
     */
    public Entry pick(SourceProduct product) throws Throwable {
        // Counted down when the stage hands out its builder, which shows the autofill has reached
        // the layout.
        CountDownLatch filling = new CountDownLatch(1);
        IEditEntryLayoutBuilderStage stage = () -> {
            filling.countDown();
            return builder;
        };
        AutoFillEvent event = new AutoFillEvent(entry.getField(0), product, rules, context);
        MementoTestSupport.onFx(() -> stage.autofill(event, entry));
        // Waits at most 30 seconds, then goes on to the save step.
        filling.await(30, TimeUnit.SECONDS);
        MementoTestSupport.onFx(() -> entry.getFields().forEach(f -> {
            Node node = builder.getFieldNode(f);
            // A field with no node in the layout keeps the content it already had.
            if (node != null) {
                f.getTemplate().getController().saveCardEdit(node, f);
            }
        }));
        return entry;
    }
}
