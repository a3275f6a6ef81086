/*
 * Gives a field type that holds no value and shows a button whose label is the template hint, or
 * the title when the hint is empty. A click reads the template's JSON options and either opens a
 * URL, runs a script trigger, or copies text to the clipboard. For the URL and share actions,
 * #{title} placeholders are first replaced with the entry's field values. Card views get their
 * click handler through supervisorEntryFieldView, and table columns through ButtonFieldTableCell;
 * both reach run. The action itself is set up in an FXML properties panel, and the property sheet
 * edits only the label.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.ButtonActionType;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerEvents;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.controllers.ButtonFieldPropertiesController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ChangeEntryEvent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.IScriptEntryFieldSaver;
import com.ixvara.mementofx.triggers.TriggerScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.triggers.objects.JSEntry;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.URIUtils;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;

public class ButtonFieldController extends FieldControllerBase implements IFieldPropertiesEx, EntryLayoutBuilder.IEntryFieldCardSupervisor {

    @Override
    public String getCode() {
        return "ft_button";
    }

    @Override
    public String getStringValue(EntryField field) {
        return field.getTemplate().getTitle();
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return false;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Button button = new Button(getButtonLabel(field.getTemplate()));
        button.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);
        return button;
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        Button button = new Button(getButtonLabel(field.getTemplate()));
        button.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);
        return button;
    }

    private String getButtonLabel(FieldTemplate fieldTemplate) {
        // The hint serves as the button label; for example, an empty hint on a field titled "Open"
        // gives "Open".
        return StringUtils.isEmpty(fieldTemplate.getHint()) ? fieldTemplate.getTitle() : fieldTemplate.getHint();
    }

    @Override
    public void supervisorEntryFieldView(Pane parent, Node node, EntryField field, Supplier<Entry> entry) {
        ((Button)node).setOnAction(e -> run(parent, field.getTemplate(), entry.get()));
    }

    private void run(Node parent, FieldTemplate field, Entry entry) {
        // The cast relies on getJsonOptionsClass naming ButtonFieldJsonOption; action types other
        // than the three below do nothing.
        ButtonFieldJsonOption options = (ButtonFieldJsonOption) getJsonOptions(field);
        ButtonActionType actionType = options.getActionType();
        if(actionType == ButtonActionType.URL) {
            runActionURL(options.url, entry);
        } else if(actionType == ButtonActionType.SCRIPT) {
            runActionScript(parent, field, options.getScript(), entry);
        } else if(actionType == ButtonActionType.SHARE) {
            runActionShare(options.share, entry);
        }
    }

    private String replaceFieldValues(String url, Entry item) {
        for(EntryField field : item.getFields()) {
            // Matching ignores case, so with a field "Name" holding "Bob", "search?q=#{name}"
            // becomes "search?q=Bob". Fields are handled in entry order, so a value containing a
            // later field's placeholder is replaced too.
            url = StringUtils.replaceIgnoreCase(url, "#{"+field.getTemplate().getTitle()+"}", field.getStringValue());
        }
        return url;
    }

    private void runActionShare(String shareTemplate, Entry item) {
        shareTemplate = replaceFieldValues(shareTemplate, item);
        // Puts the filled-in text on the system clipboard in place of its current contents.
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(shareTemplate);
        clipboard.setContent(content);
    }

    private void runActionScript(Node parent, FieldTemplate field, Trigger trigger, Entry entry) {
        LocalLibrary library = Database.DB.libraries().get(field.getLibUUID());
        EntryLayoutBuilder builder = getEditEntryLayoutBuilder(parent);
        // A field saver is passed only when an editable edit layout is open, so script writes
        // update that form; otherwise the saver is null.
        TriggerScriptScope scriptScope = scriptScope(library, entry, (builder!=null && builder.isEditable()) ? builder::updateFieldValue : null);
        TriggersManager.INSTANCE.createScriptActionTask(scriptScope, trigger).ifPresent(t -> {
            // Nothing runs when no task is created; after success, a ChangeEntryEvent is posted so
            // views of the entry refresh. The task is started by calling run directly.
            t.setOnSucceeded(event -> MementoApp.app.getEventBus().post(new ChangeEntryEvent(entry, false)).now());
            t.run();
        });
    }

    public ButtonScriptScope scriptScope(LocalLibrary library, Entry item, IScriptEntryFieldSaver fieldSaver) {
        ButtonScriptScope scope = new ButtonScriptScope(library, fieldSaver);
        scope.setEntry(item);
        return scope;
    }

    /**
     * Script scope that hands the button's field saver to each JSEntry it creates.
     */
    public static class ButtonScriptScope extends ActionScriptScope {
        private final IScriptEntryFieldSaver fieldSaver;

        public ButtonScriptScope(LocalLibrary library, IScriptEntryFieldSaver fieldSaver) {
            super(library);
            this.fieldSaver = fieldSaver;
        }

        @Override
        protected JSEntry createJSEntry() {
            JSEntry entry = super.createJSEntry();
            // The saver may be null when there is no editable form.
            entry.setFieldSaver(fieldSaver);
            return entry;
        }

    }

    @Override
    public boolean isSupportBulkEdit() {
        return false;
    }

    private void runActionURL(String urlTemplate, Entry item) {
        urlTemplate = replaceFieldValues(urlTemplate, item);
        URIUtils.openURI(urlTemplate);
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // Buttons have no value, so all of them compare equal.
        return 0;
    }

    @Override
    public String getTitle() {
        return "field.type.button";
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    public boolean isGrouped() {
        return false;
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE};
    }

    @Override
    public boolean isCanHaveValue() {
        return false;
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase fieldType) {
        return false;
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    @Override
    public String getPropertiesExTitle() {
        return "trigger.action";
    }

    @Override
    public Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter fieldsGetter) {
        FXMLLoaderHelper<ButtonFieldPropertiesController> loader = new FXMLLoaderHelper<>("/views/button_field_properties.fxml", new ButtonFieldPropertiesController());
        ButtonFieldJsonOption options = (ButtonFieldJsonOption) getJsonOptions(template);
        loader.getController().init(options, template, fieldsGetter);
        return loader.getLayout();
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return ButtonFieldJsonOption.class;
    }

    public static class ButtonFieldJsonOption extends FieldJsonOptionBase {
        /**
         * Defaults to URL; type must be a ButtonActionType constant name, or valueOf throws.
         */
        public String type = ButtonActionType.URL.name();
        public String script;
        public String url;
        public String share;

        public ButtonActionType getActionType() {
            return ButtonActionType.valueOf(type);
        }

        public Trigger getScript() {
            // An empty script yields a new trigger named "Script" for the BUTTON event at the
            // VIEW_ENTRY_CONTEXT moment; otherwise the stored JSON is read with Gson.
            if(StringUtils.isEmpty(script)) {
                Trigger trigger = new Trigger();
                trigger.setName("Script");
                trigger.setEvent(TriggerEvents.BUTTON.name());
                trigger.setMoment(TriggerMoments.VIEW_ENTRY_CONTEXT.name());
                return trigger;
            } else {
                return new Gson().fromJson(script, Trigger.class);
            }
        }
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate fieldTemplate, ILibraryFieldsGetter fieldGetter) {
        return new FieldPropertiesBuilder()
                .add("button.label", String.class, fieldTemplate.getHint(), fieldTemplate::setHint)
                .build();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        // The column has no cell value factory; its cells only host the button.
        FieldTableColumn<Void> column = new FieldTableColumn<>(field);
        column.setCellFactory(ButtonFieldTableCell.forTableColumn(getButtonLabel(field), (entry, button) -> run(button, field, entry)));
        return column;
    }

    public static class ButtonFieldTableCell extends TableCell<Entry,Void> {
        private final Button button;

        public ButtonFieldTableCell(String label, BiConsumer<Entry, Button> function) {
            button = new Button(label);
            button.setFocusTraversable(false);
            // The row entry is looked up at click time, so a reused cell acts on the row it
            // currently shows.
            button.setOnAction(e -> function.accept(getCurrentItem(), button));
        }

        public Entry getCurrentItem() {
            // Resolves the entry from the cell's current index in the table's items.
            return getTableView().getItems().get(getIndex());
        }

        public static Callback<TableColumn<Entry, Void>, TableCell<Entry, Void>> forTableColumn(String label, BiConsumer<Entry, Button> function) {
            return param -> new ButtonFieldTableCell(label, function);
        }

        @Override
        public void updateItem(Void item, boolean empty) {
            super.updateItem(item, empty);
            // Empty rows show no button, so clicks cannot reach a missing entry.
            if (empty) {
                setGraphic(null);
            } else {
                setGraphic(button);
            }
        }
    }
}
