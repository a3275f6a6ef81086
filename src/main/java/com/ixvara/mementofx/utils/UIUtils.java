package com.ixvara.mementofx.utils;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.resources.LanguageManager;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.NotificationPane;

public class UIUtils {
    /**
     * Parameters come in the order top, left, right, bottom, while the setters run bottom first;
     * the constraints only take effect when the node sits in an AnchorPane.
     */
    public static void setAnchor(Node node, double top, double left, double right, double bottom){
        AnchorPane.setBottomAnchor(node, bottom);
        AnchorPane.setLeftAnchor(node, left);
        AnchorPane.setTopAnchor(node, top);
        AnchorPane.setRightAnchor(node, right);
    }

    /**
     * Pins all four edges, so the node stretches to fill its AnchorPane.
     */
    public static void setAnchorZero(Node node){
        setAnchor(node, 0,0,0,0);
    }

    public static Object loadFXML(String fxmlPath){
        return new FXMLLoaderHelper(fxmlPath).getLayout();
    }

    public static ResourceBundle getStringResourceBundle(){
        try {
            // If lookup for the configured language throws MissingResourceException, the English
            // locale is tried; a second failure propagates to the caller.
            return ResourceBundle.getBundle("strings.strings", LanguageManager.GET.getLangLocale());
        } catch (MissingResourceException e) {
            return ResourceBundle.getBundle("strings.strings", Locale.ENGLISH);
        }
    }

    public static MenuItem createMenuItem(String title, KeyCombination accelerator, EventHandler<ActionEvent> onAction){
        return createMenuItem(title, accelerator, onAction, null, null);
    }

    public static MenuItem createMenuItem(String title, KeyCombination accelerator, EventHandler<ActionEvent> handler, ObservableValue<Boolean> disabled, ObservableValue<Boolean> visible) {
        // title is a key resolved through CommonStrings, not the text shown.
        MenuItem item = new MenuItem(CommonStrings.getString(title));
        if (accelerator != null) item.setAccelerator(accelerator);
        // Once bound, these properties cannot be set directly; calling set on a bound property
        // throws.
        if (disabled != null) item.disableProperty().bind(disabled);
        if (visible != null) item.visibleProperty().bind(visible);
        item.setOnAction(handler);
        return item;
    }

    /** Magic for update listView items */
    public static <T> void forceListRefreshOn(ListView<T> lsv) {
        // The selection is copied into a new list, because the live selected-items list changes
        // while the items are swapped.
        ArrayList<T> selected = new ArrayList<T>(lsv.getSelectionModel().getSelectedItems());
        ObservableList<T> items = lsv.getItems();
        // Setting the same list instance again would fire no change, so null comes first to force
        // the ListView to rebuild its cells.
        lsv.setItems(null);
        lsv.setItems(items);
        // Items are reselected by value; select(Object) picks the first index whose item equals
        // it.
        selected.forEach(i -> lsv.getSelectionModel().select(i));
    }

    public static void showAutoHideNotifiction(NotificationPane notificationPane, String text){
        // The default visible time is 3 seconds.
        showAutoHideNotifiction(notificationPane, text, 3);
    }

    public static void showAutoHideNotifiction(NotificationPane notificationPane, String text, int visibleTimeout){
        notificationPane.show(text);
        // visibleTimeout is in seconds, counted from the show call.
        PauseTransition delay = new PauseTransition(Duration.seconds(visibleTimeout));
        delay.setOnFinished(e -> notificationPane.hide());
        delay.play();
    }

    public static void setDialogIcon(Dialog dialog, String imagePath) {
        setDialogIcon(dialog, new Image(imagePath));
    }

    public static void setDialogIcon(Dialog dialog, Image image){
        // The dialog's window is cast to Stage to reach its icon list.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(image);
    }

    public static Button createHelpButton(Dialog dialog, String helpCategory, ButtonBar.ButtonData buttonData){
        // The button type must be added to the pane first; only then does lookupButton find a
        // created Button.
        ButtonType help = new ButtonType(CommonStrings.getString("menu.help"), buttonData);
        dialog.getDialogPane().getButtonTypes().add(help);
        final Button button = (Button) dialog.getDialogPane().lookupButton(help);
        // A filter, not an action handler, is used so it runs before the dialog pane's own
        // handler, which closes the dialog.
        button.addEventFilter(ActionEvent.ACTION, event -> {
            MementoApp.openHelp(helpCategory);
            // Consume the event. This means we will stay in the dialog
            event.consume();
        });
        return button;
    }

    public static Node getNodeByRowColumnIndex (final int row, final int column, GridPane gridPane) {
        Node result = null;
        ObservableList<Node> childrens = gridPane.getChildren();

        for (Node node : childrens) {
            // Row and column indexes are Integer objects and are null for children placed without
            // explicit constraints. Such children are skipped. Only the
            // first match is returned, or null if none.
            if(Integer.valueOf(row).equals(GridPane.getRowIndex(node)) && Integer.valueOf(column).equals(GridPane.getColumnIndex(node))) {
                result = node;
                break;
            }
        }

        return result;
    }

    public static Point2D getScreenLocation(Node node) {
        // The node must be in a window; localToScreen returns null otherwise. The result is the
        // top-left corner in screen coordinates.
        final Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        return new Point2D(bounds.getMinX(), bounds.getMinY());
    }

    public static ScrollBar findScrollBarInList(ListView listView, Orientation orientation){
        // lookupAll matches by the scroll-bar style class, so it only finds bars once the
        // ListView's skin exists. Filtering by orientation picks the vertical or horizontal bar,
        // and null is returned when none is found.
        return (ScrollBar) listView.lookupAll(".scroll-bar").stream()
                .filter( n -> (n instanceof ScrollBar && ((ScrollBar) n).getOrientation() == orientation))
                .findFirst()
                .orElse(null);
    }

    public static boolean isDoubleClickEvent(InputEvent e) {
        // Only a click count of exactly 2 counts, so a triple click returns false, and so does any
        // key event.
        return e instanceof MouseEvent && ((MouseEvent)e).getClickCount() == 2;
    }

    public static ImageView createImageViewWithStyle(String... cssClasses) {
        ImageView fieldType = new ImageView();
        // No image is set here.
        fieldType.getStyleClass().addAll(cssClasses);
        return fieldType;
    }

    public static Alert createThemedDialog(Alert.AlertType alertType, String title) {
        Alert alert = new Alert(alertType);
        alert.setTitle(title);
        // The theme is applied before returning, so callers always get an alert that already has
        // it.
        MementoApp.app.initTheme(alert);
        return alert;
    }

    public static SeparatorMenuItem createSeparatorMenuItem(ObservableValue<Boolean> visible) {
        final SeparatorMenuItem separatorMenuItem = new SeparatorMenuItem();
        separatorMenuItem.visibleProperty().bind(visible);
        return separatorMenuItem;
    }

    public static Alert createDeleteConfirmationDialog() {
        Alert deleteConfirm = createThemedDialog(Alert.AlertType.CONFIRMATION, CommonStrings.getString("delete"));
        // The icon is loaded as a classpath resource path through new Image.
        setDialogIcon(deleteConfirm, "/images/toolbar/icons8-trash-48.png");
        return deleteConfirm;
    }

    /**
     * Walks the tree depth-first in pre-order, each parent before its children.
     * getChildrenUnmodifiable also reaches the children of controls, such as the nodes of their
     * skins.
     */
    public static void processNodes(Parent parent, Consumer<Node> nodeProcessor){
        for(Node node : parent.getChildrenUnmodifiable()){
            nodeProcessor.accept(node);
            if (node instanceof Parent){
                processNodes((Parent) node, nodeProcessor);
            }
        }
    }

    public static void setNodesValues(Parent parent, Map<String, Object> nodesValues){
        processNodes(parent, n -> {
            // The key is the simple class name plus the id, the same key getNodesValues builds. A
            // TextField with id "name" maps to "TextFieldname", so a value only goes back to a
            // node of the same type with the same id.
            if (StringUtils.isNotEmpty(n.getId()) && nodesValues.containsKey(n.getClass().getSimpleName()+n.getId())) {
                setNodeValue(n, nodesValues.get(n.getClass().getSimpleName()+n.getId()));
            }
        });
    }

    public static Map<String, Object> getNodesValues(Parent parent){
        Map<String, Object> state = new HashMap<>();
        processNodes(parent, n -> {
            if (StringUtils.isNotEmpty(n.getId())) {
                Object value = getNodeValue(n);
                // Nodes that getNodeValue does not handle give null and are left out. Two nodes of
                // the same type and id share one key, and the later node visited wins.
                if (value != null) {
                    state.put(n.getClass().getSimpleName() + n.getId(), value);
                }
            }
        });
        return state;
    }

    public static Object getNodeValue(Node node){
        if (node instanceof TextField){
            return ((TextField) node).getText();
        }
        else if (node instanceof CheckBox){
            return ((CheckBox) node).isSelected();
        }
        else if (node instanceof ComboBox){
            // A ComboBox stores its selected index, -1 when nothing is selected, so restoring it
            // depends on the items keeping the same order.
            return ((ComboBox) node).getSelectionModel().getSelectedIndex();
        }
        return null;
    }

    public static void setNodeValue(Node node, Object value){
        // Both node type and value type must match; any other pair is ignored without error.
        if (node instanceof TextField && value instanceof String){
            ((TextField) node).setText((String) value);
        }
        else if (node instanceof CheckBox && value instanceof Boolean){
            ((CheckBox) node).setSelected((Boolean) value);
        }
        else if (node instanceof ComboBox && value instanceof Integer){
            ((ComboBox) node).getSelectionModel().select((int)value);
        }
    }
}
