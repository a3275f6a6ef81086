/*
 * Builds and rebuilds the property sheet that edits one shortcut item of a shortcuts widget,
 * writing every change straight into that item. init stores the item and library, then calls
 * createPropertySheet. The type chooser's callback sets the new type and rebuilds the whole sheet,
 * so the script chooser (for ACTION_SCRIPT) or the field chooser (for PHOTO and SCAN_BARCODE)
 * appears or disappears to match. Title and icon rows are always appended last.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.IconPropertyItem;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;
import com.ixvara.mementofx.widgets.WidgetActionType;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;

public class EditShortcutDialogController {

    public static final String[] BUTTONS_ICON_PACKETS = new String[]{
            "field_material", "field_general_flat", "field_account_flat",
            "field_business_flat", "field_edu_flat", "field_mult_flat",
            "field_net_flat", "icon_1", "field_files",
            "nova"
    };
    /**
     * Fixes which action types the type chooser lists and in what order; each rebuild copies it
     * into a fresh observable list.
     */
    private static List<WidgetActionType> ACTIONS = new ArrayList<>(Arrays.asList(
            WidgetActionType.CREATE_ENTRY, WidgetActionType.OPEN_LIBRARY, WidgetActionType.OPEN_CHART,
            WidgetActionType.OPEN_FAVORITES, WidgetActionType.OPEN_HISTORY, WidgetActionType.COMMENTS,
            WidgetActionType.ACTION_SCRIPT, WidgetActionType.SCAN_BARCODE, WidgetActionType.PHOTO));

    private String libraryUUID;
    public SimplePropertySheet properties;
    private ShortcutsWidgetBuilder.ShortcutsWidgetItem item;

    /**
     * properties must already be injected, because createPropertySheet uses it before returning.
     */
    public void init(ShortcutsWidgetBuilder.ShortcutsWidgetItem item, String libraryUUID) {
        this.item = item;
        this.libraryUUID = libraryUUID;
        createPropertySheet();
    }

    private void createPropertySheet() {
        // Cleared first because this method runs again on every type change; without it rows would
        // pile up.
        properties.getItems().clear();
        properties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        // changing the type rebuilds the sheet, since the extra properties depend on it
        properties.getItems().add(new SingleChoiceFieldPropertyItem<>("widget.shortcut.type", WidgetActionType.class,
                item.getType(), t -> {
            // The type is stored before the rebuild, because the rebuild reads item.getType() to
            // decide which extra rows to add.
            item.setType(t);
            createPropertySheet();
        }, FXCollections.observableArrayList(ACTIONS), new TitledObjectStringConverter<>()));

        if (item.getType() == WidgetActionType.ACTION_SCRIPT) {
            // Only the library's actions for the LIBRARY_CONTEXT moment are offered; the same list
            // feeds both the default and the chooser.
            List<Trigger> actions = TriggersManager.INSTANCE.getLibraryActions(libraryUUID, TriggerMoments.LIBRARY_CONTEXT);
            // An item with no script yet takes the first action's title, or stays null when the
            // library has no such actions.
            if (item.scriptAction == null) {
                item.scriptAction = actions.stream().map(Trigger::getTitle).findFirst().orElse(null);
            }
            // The preselected action is the one whose name equals scriptAction; if none matches it
            // falls back to the first action, and to null when the list is empty.
            properties.getItems().add(new SingleChoiceFieldPropertyItem<>("widget.shortcut.script", Trigger.class,
                    actions.stream().filter(a -> a.getName().equals(item.scriptAction)).findFirst().orElse(actions.stream().findFirst().orElse(null)), t -> {
                // Only the chosen trigger's title is kept in the item, not the trigger itself.
                item.scriptAction = t.getTitle();
            }, FXCollections.observableArrayList(actions), new TitledObjectStringConverter<>()));
        }

        if (item.getType() == WidgetActionType.PHOTO || item.getType() == WidgetActionType.SCAN_BARCODE) {
            // Fields are kept by exact controller class (equals, not instanceof): image
            // controllers for PHOTO, barcode controllers for SCAN_BARCODE.
            List<FieldTemplate> fields=ModelUtils.getFields(libraryUUID).stream()
                    .filter(t -> (item.getType() ==WidgetActionType.PHOTO && t.getController().getClass().equals(ImageFieldController.class))
                            || (item.getType() ==WidgetActionType.SCAN_BARCODE && t.getController().getClass().equals(BarcodeFieldController.class)))
                    .collect(Collectors.toList());

            // A missing field defaults to the first matching field's UUID, or stays null when the
            // library has no matching field.
            if (item.field==null){
                item.field = fields.stream().map(FieldTemplate::getUuid).findFirst().orElse(null);
            }
            // Preselects the field whose UUID equals item.field, else the first candidate, else
            // null.
            properties.getItems().add(new SingleChoiceFieldPropertyItem<>("widget.shortcut.field", FieldTemplate.class,
                    fields.stream().filter(f -> f.getUuid().equals(item.field)).findFirst().orElse(fields.stream().findFirst().orElse(null)), f -> {
                item.field = f.getUuid();
            }, FXCollections.observableArrayList(fields), new TitledObjectStringConverter<>()));
        }

        // Bound by property name, so the item needs a getter and setter for buttonTitle.
        properties.getItems().add(BeanUtils.createBeanProperty(item, "buttonTitle", CommonStrings.getString("widget.shortcut.title")));
        // The chosen icon is written through item::setIcon as soon as it changes.
        properties.getItems().add(new IconPropertyItem(BUTTONS_ICON_PACKETS, "shortcut.icon", item.getIcon(), item::setIcon, null, Pos.CENTER_LEFT, true));
    }

}
