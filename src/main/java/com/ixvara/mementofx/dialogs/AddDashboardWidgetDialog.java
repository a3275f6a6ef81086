/*
 * Lets the user choose widgets for a dashboard from one enabled library at a time, and create new
 * widgets in libraries they own. Picking a library in the combo box refills a dual list. The left
 * side holds that library's widgets not yet on the dashboard, and the right side those already on
 * it. Creating a widget opens the widget editor and, if confirmed, adds the widget to the right
 * side. On OK the dialog returns the right-hand list.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.WidgetType;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.layout.VBox;

import org.controlsfx.control.ListSelectionView;

public class AddDashboardWidgetDialog extends DialogFXMLBase<List<Widget>, AddDashboardWidgetDialog.AddDashboardWidgetDialogController> {


    public AddDashboardWidgetDialog(Dashboard dashboard) {
        super("/views/add_dashboard_widget_dialog.fxml");

        setTitle(CommonStrings.getString("dashboards.widgets.add"));

        UIUtils.setDialogIcon(this,"/images/toolbar/dashboard-16.png");

        // Renders each library in the combo box through its title.
        getController().libraries.setConverter(new TitledObjectStringConverter<>());

        getController().libraries.setItems(FXCollections.observableArrayList(Database.DB.listEnabledLibraries()));
        // Switching libraries replaces both lists with that library's widgets, sorted by Widget's
        // natural order. Any widgets moved to the target side under a previously selected library
        // are therefore dropped from the result.
        getController().libraries.getSelectionModel().selectedItemProperty().addListener((observableValue, oldLib, newLib) -> {
            List<Widget> widgets = Database.DB.widgets(newLib.getUuid()).values().stream().sorted().collect(Collectors.toList());
            getController().listSelectionView.getSourceItems().setAll(widgets.stream().filter(w -> !dashboard.isContains(w)).collect(Collectors.toList()));
            getController().listSelectionView.getTargetItems().setAll(widgets.stream().filter(dashboard::isContains).collect(Collectors.toList()));
        });

        // Cells show the widget title. Empty cells reset their text to an empty string so a reused
        // cell does not keep a previous widget's title.
        getController().listSelectionView.setCellFactory(param -> new ListCell<Widget>() {
            @Override
            protected void updateItem(Widget item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getTitle());
                } else {
                    setText("");
                }
            }
        });

        // The create menu is enabled only when a library is selected and its isOwner() is true.
        // The binding is recomputed whenever the selected library changes.
        getController().createWidgetButton.disableProperty().bind(Bindings.createBooleanBinding(() ->
                        getController().libraries.getSelectionModel().getSelectedItem() == null ||
                        !getController().libraries.getSelectionModel().getSelectedItem().isOwner(),
                                getController().libraries.getSelectionModel().selectedItemProperty()));

        // Adds one menu item per widget type, each starting widget creation for that type in the
        // selected library.
        WidgetType.list().stream()
                .map(t -> UIUtils.createMenuItem(t.getTitleCode(), null, h -> onCreateWidget(t)))
                .forEach(m -> getController().createWidgetButton.getItems().add(m));

        // Selecting the first library fires the selection listener, which fills both lists. With
        // no enabled libraries, the lists stay empty and the create menu stays disabled.
        if (getController().libraries.getItems().size() > 0) {
            getController().libraries.getSelectionModel().select(0);
        }

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // OK returns the target list; Cancel returns null.
        setResultConverter(param -> param == ButtonType.OK ? getSelectedWidgets() : null);
    }

    /**
     * Creates a widget of the given type in the selected library and places it after that
     * library's existing widgets. For example, existing orders 1, 4 and 2 give order 5, and a
     * library with no widgets gives 0 + 1 = 1. The widget is added to the target list only if the
     * edit dialog returns a value.
     */
    private void onCreateWidget(WidgetType t) {
        LocalLibrary library = getController().libraries.getSelectionModel().getSelectedItem();

        Widget widget = new Widget();
        widget.setType(t);
        widget.setLibraryUUID(library.getUuid());
        widget.setOrder(Database.DB.widgets(library.getUuid()).values().stream().map(Widget::getOrder).max(Integer::compare).orElse(0) + 1);

        new EditWidgetDialog(widget).showAndWait()
                .ifPresent(b -> getController().listSelectionView.getTargetItems().add(widget));
    }


    /**
     * Returns the view's live target list rather than a copy, so it includes both widgets moved
     * from the source side and widgets created here.
     */
    private List<Widget> getSelectedWidgets() {
        return getController().listSelectionView.getTargetItems();
    }

    /**
     * Holder for the FXML-injected controls. The fields are package-private so the enclosing
     * dialog reads them directly.
     */
    public static class AddDashboardWidgetDialogController extends VBox {

        @FXML
        ListSelectionView<Widget> listSelectionView;
        @FXML
        MenuButton createWidgetButton;
        @FXML
        ComboBox<LocalLibrary> libraries;
    }
}
