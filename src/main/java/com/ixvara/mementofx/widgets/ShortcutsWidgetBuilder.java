/*
 * Builds a dashboard widget that shows one button per configured shortcut and runs that shortcut's
 * action when the button is clicked. Shortcut definitions come from the widget's JSON options
 * through ShortcutsWidgetOptions.get, and each becomes a ShortcutsWidgetItem whose type decides
 * what a click does. createView turns the items into buttons. A click looks the widget's library
 * up again and hands it to the item's action. That action opens an entry editor, runs a library
 * action script, shows a not-supported notice or posts a ShortcutsWidgetEvent. getHint builds a
 * text label for an item from its title and the object its type points at.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.droidbase.triggers.TriggerMoments;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.events.ChangeLibraryEvent;
import com.ixvara.mementofx.events.ShortcutsWidgetEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.triggers.ActionScriptScope;
import com.ixvara.mementofx.triggers.TriggersManager;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.options.ShortcutsWidgetOptionsBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.StringUtils;

public class ShortcutsWidgetBuilder implements IWidgetBuilder {

    @Override
    public Object createData(final Widget widget, final LocalLibrary library) {
        return null;
    }

    @Override
    public Node createView(final Pane parent, final Widget widget, final Object data) {
        final ShortcutsWidgetOptions options = ShortcutsWidgetOptions.get(widget);
        // Buttons wrap in a horizontal flow with 5-pixel gaps both ways, in the order of the
        // stored shortcut list; an empty list gives an empty pane.
        final FlowPane pane = new FlowPane(Orientation.HORIZONTAL, 5, 5);

        options.shortcuts.stream()
                .map(s -> {
                    final Button button = new Button(s.buttonTitle);
                    // getIconImage may return null, and the ImageView then shows nothing.
                    button.setGraphic(new ImageView(s.getIconImage()));
                    // The handler captures this item, so each button triggers its own shortcut.
                    button.setOnAction(e -> shortcutAction(widget, s));
                    return button;
                })
                .forEach(b -> pane.getChildren().add(b));

        return pane;
    }

    private void shortcutAction(final Widget widget, final ShortcutsWidgetItem s) {
        // The library is fetched at click time rather than when the view is built; a null result
        // is handled inside action with an error dialog.
        s.action(widget, Database.DB.libraries().get(widget.getLibraryUUID()));
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new ShortcutsWidgetOptionsBuilder();
    }

    public static class ShortcutsWidgetOptions implements Serializable {
        /**
         * Starts as an empty list, so options that hold no shortcuts yield no buttons.
         */
        public List<ShortcutsWidgetItem> shortcuts = new ArrayList<>();

        public static ShortcutsWidgetOptions get(final Widget widget) {
            // Null or empty options give defaults instead of being parsed; otherwise the JSON is
            // decoded with a fresh Gson, so key names in the stored JSON must match these public
            // fields.
            return StringUtils.isEmpty(widget.getOptions()) ? new ShortcutsWidgetOptions() : new Gson().fromJson(widget.getOptions(), ShortcutsWidgetOptions.class);
        }
    }

    public static class ShortcutsWidgetItem implements Serializable {
        /**
         * Selects the branch taken by action and getHint; a null type matches none of the explicit
         * checks in action and reaches its event-posting branch.
         */
        public WidgetActionType type;
        public String prefill;
        /**
         * Private so readers go through getIcon, which supplies the type's default when no icon
         * was chosen.
         */
        private String icon;
        public String chart;
        public String scriptAction;
        public String buttonTitle;
        public String field;

        public String getIcon() {
            return icon != null ? icon : type.getDefaultIconId();
        }

        public void setIcon(final String icon) {
            this.icon = icon;
        }

        /**
         * Example: a CREATE_ENTRY item whose prefill resolves to an entry named "Daily" and whose
         * title is "Log" yields "Log, Daily"; with no prefill match it yields "Log"; with neither
         * part it returns null rather than an empty string.
         */
        public String getHint(final String libraryUUID) {
            final StringBuilder hint = new StringBuilder();
            if(type == WidgetActionType.CREATE_ENTRY && !StringUtils.isEmpty(prefill)) {
                final PrefillEntry item = Database.DB.prefilled(libraryUUID).get(prefill);
                if(item != null) {
                    hint.append(item.getName());
                }
            } else if(type == WidgetActionType.OPEN_CHART && !StringUtils.isEmpty(chart)){
                // a chart adds nothing to the hint
            } else if(type == WidgetActionType.ACTION_SCRIPT){
                getScript(libraryUUID)
                        .map(Trigger::getName)
                        .ifPresent(hint::append);
            } else if(type == WidgetActionType.SCAN_BARCODE || type == WidgetActionType.PHOTO) {
                final FieldTemplate template = ModelUtils.getFieldsMap(libraryUUID).get(field);
                if(template != null) {
                    hint.append(template.getTitle());
                }
            }
            // The button title goes first, followed by a comma only when a type-specific part was
            // already appended.
            if(!StringUtils.isEmpty(buttonTitle)) {
                if(hint.length() == 0) {
                    hint.append(buttonTitle);
                } else{
                    hint.insert(0, buttonTitle + ", ");
                }
            }
            return hint.length() > 0 ? hint.toString() : null;
        }

        /**
         * Returns null when no icon id is available, leaving the button without a graphic.
         */
        private Image getIconImage() {
            return getIcon() != null ? LibraryIconLoader.GET.loadIconById(getIcon(), 24) : null;
        }

        public Optional<Trigger> getScript(final String libUUID) {
            // Only actions registered for the library-context moment are searched; the first whose
            // name equals scriptAction wins, and a null scriptAction matches none.
            final List<Trigger> scripts = TriggersManager.INSTANCE.getLibraryActions(libUUID, TriggerMoments.LIBRARY_CONTEXT);
            return scripts.stream().filter(s -> s.getName().equals(scriptAction)).findFirst();
        }

        public void action(final Widget widget, final LocalLibrary library) {
            // A library that could not be found stops here with an error dialog, so the branches
            // below never see a null library.
            if(library == null) {
                final Alert alert = UIUtils.createThemedDialog(Alert.AlertType.ERROR, widget.getTitle());
                alert.setHeaderText(CommonStrings.getString("widgets.shortcuts.fail"));
                alert.showAndWait();
                return;
            }
            if(type == WidgetActionType.CREATE_ENTRY){
                // The editor opens on a blank entry built from the library's current field list.
                MementoApp.app.openEditEntry(library, Entry.createEmpty(ModelUtils.getFields(library.getUuid()), library.getUuid()));
            } else if(type == WidgetActionType.ACTION_SCRIPT) {
                runScript(widget, library);
            } else if(type == WidgetActionType.PHOTO ||
                    type == WidgetActionType.SCAN_BARCODE ||
                    type == WidgetActionType.OPEN_HISTORY ||
                    type == WidgetActionType.OPEN_CHART ) {
                // These types only get an information dialog saying the action is not supported.
                actionNotSupportMessage(widget);
            } else {
                // NONE, OPEN_LIBRARY, SCRIPT, OPEN_FAVORITES and COMMENTS all land here and are
                // left to whatever handles ShortcutsWidgetEvent; runLater posts the event on the
                // FX thread after the current handler returns.
                Platform.runLater(() -> MementoApp.postEvent(new ShortcutsWidgetEvent(this, library.getUuid())));
            }
        }

        private void actionNotSupportMessage(final Widget widget) {
            final Alert alert = UIUtils.createThemedDialog(Alert.AlertType.INFORMATION, widget.getTitle());
            alert.setHeaderText(CommonStrings.getString("widgets.shortcuts.fail"));
            alert.setContentText(CommonStrings.getString("widgets.shortcuts.fail.not_support"));
            alert.showAndWait();
        }


        private void runScript(final Widget widget, final LocalLibrary library) {
            // The script is resolved by name again at run time, so a renamed or removed action
            // produces an error naming scriptAction.
            final Trigger script = getScript(library.getUuid()).orElse(null);
            if(script == null) {
                final Alert alert = UIUtils.createThemedDialog(Alert.AlertType.ERROR, widget.getTitle());
                alert.setHeaderText(CommonStrings.getString("widgets.shortcuts.fail"));
                alert.setContentText(String.format(CommonStrings.getString("widgets.shortcuts.fail.script.not_found"), scriptAction));
                alert.showAndWait();
            } else {
                final ActionScriptScope scriptScope = new ActionScriptScope(library);
                // If createScriptActionTask yields no task, nothing runs and no message is shown.
                TriggersManager.INSTANCE.createScriptActionTask(scriptScope, script).ifPresent(t -> {
                    // The success handler is attached before run() is called, so a library change
                    // event is posted when the script succeeds.
                    t.setOnSucceeded(event -> {
                       MementoApp.app.getEventBus().post(new ChangeLibraryEvent(library, true)).now();
                    });
                    t.run();
                });
            }
        }

        public String getButtonTitle() {
            return buttonTitle;
        }

        public void setButtonTitle(final String buttonTitle) {
            this.buttonTitle = buttonTitle;
        }

        public WidgetActionType getType() {
            return type;
        }

        public void setType(final WidgetActionType type) {
            this.type = type;
        }
    }

}
