/*
 * Supplies the main options tab for shortcuts widgets: an FXML list editor started with the
 * library id and the stored shortcuts. save reads the items now in the tab's list view with id
 * shortcutsList, copies them into the options and serializes them back onto the widget. The edit
 * model holds no shortcut state, so the list view's contents are the only source of the saved
 * list.
 */
package com.ixvara.mementofx.widgets.options;

import com.ixvara.mementofx.controllers.EditShortcutsListController;
import com.ixvara.mementofx.controllers.EditWidgetDialogController.WidgetEditModel;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.mementofx.widgets.ShortcutsWidgetBuilder;

import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;

public class ShortcutsWidgetOptionsBuilder implements IWidgetOptionsBuilder  {
    @Override
    public String getMainOptionsTabTitle() {
        return "dashboard_widget_shortcuts";
    }

    @Override
    public Node createWidgetMainOptionsNode(Widget widget, WidgetEditModel editModel) {
        ShortcutsWidgetBuilder.ShortcutsWidgetOptions options = ShortcutsWidgetBuilder.ShortcutsWidgetOptions.get(widget);

        FXMLLoaderHelper<EditShortcutsListController> loader =
                new FXMLLoaderHelper<>("/views/edit_shortcuts_list.fxml");
        // The controller receives the library id so it can work with that library's data, together
        // with the shortcuts already stored in the options.
        loader.getController().init(widget.getLibraryUUID(), options.shortcuts);

        return new AnchorPane(loader.getLayout());
    }

    @Override
    public void customizeViewProperties(SimplePropertySheet viewProperties, WidgetEditModel widgetEditModel) {

    }

    @Override
    public WidgetEditModel createWidgetEditModel(Widget widget) {
        return new ShortcutsWidgetEditModel(widget);
    }

    @Override
    public void save(Widget widget, Tab mainTab, WidgetEditModel widgetEditModel) {
        ShortcutsWidgetBuilder.ShortcutsWidgetOptions options = ShortcutsWidgetBuilder.ShortcutsWidgetOptions.get(widget);

        // The node is looked up by id and cast to a raw ListView, so the view must use that id and
        // hold ShortcutsWidgetItem objects.
        ListView<ShortcutsWidgetBuilder.ShortcutsWidgetItem> itemListView = (ListView) mainTab.getContent().lookup("#shortcutsList");

        // Copying into a new ArrayList gives the options a plain list of the same items, separate
        // from the list view's observable list.
        options.shortcuts = new ArrayList<>(itemListView.getItems());

        widget.setOptions(ModelUtils.gson.toJson(options));
    }

    public static class ShortcutsWidgetEditModel extends WidgetEditModel {
        public ShortcutsWidgetEditModel(Widget widget) {
            super(widget);

            ShortcutsWidgetBuilder.ShortcutsWidgetOptions.get(widget);
        }
    }

}
