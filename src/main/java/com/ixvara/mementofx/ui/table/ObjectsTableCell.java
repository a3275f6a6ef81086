/*
 * Abstract table cell whose value is a list of objects, each shown as a button that opens the
 * object through the supplied opener. When the cell is editable and the user may edit the row,
 * each button gets a context menu with a delete action. A plus button, visible only while
 * hovering, asks the creator callback for objects to append. Every change builds a new list, puts
 * the table into edit mode for this cell and commits it, so the column's commit handling receives
 * a whole new value.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.jetbrains.annotations.NotNull;

public abstract class ObjectsTableCell<E extends Entry, T> extends FieldTableCell<E, List<T>> {

    /**
     * Gives each object its button label and tooltip text.
     */
    private StringConverter<T> nameConverter;

    private IObjectOpener<E, T> objectOpener;

    /**
     * Called with this cell when the plus button is pressed. It returns the objects to append, or
     * null to add nothing.
     */
    private Function<ObjectsTableCell<E,T>, List<T>> objectCreator;

    public ObjectsTableCell(StringConverter<T> nameConverter, IObjectOpener<E, T> objectOpener, Function<ObjectsTableCell<E,T>, List<T>> objectCreator) {
        this.nameConverter = nameConverter;
        this.objectOpener = objectOpener;
        this.objectCreator = objectCreator;
    }

    @Override
    protected void updateItem(List<T> item, boolean empty) {
        super.updateItem(item, empty);
        // Both an empty row and a null list clear the cell.
        if (empty || getItem() == null) {
            setGraphic(null);
            setText(null);
        } else {
            updateViewItem();
        }
    }

    protected void updateViewItem() {
        // The row is looked up by index in the table's items, so getIndex must be valid for the
        // current item list.
        E row = getTableView().getItems().get(getIndex());

        HBox container = new HBox(3f);

        boolean readonly = isReadonly();

        for(T obj : getItem()) {
            Node button = createObjectNode(row, obj);
            container.getChildren().add(button);

            if (!readonly) {
                setItemContextMenu(obj, button);
            }
        }

        // The plus button stays hidden until the mouse enters the container. Its managed property
        // is bound to visibility, so it takes no space while hidden.
        if (isSupportAddObject() && !readonly) {
            Button addObjectButton = createAddObjectButton();
            container.getChildren().add(addObjectButton);
            container.setOnMouseEntered(event -> addObjectButton.setVisible(true));
            container.setOnMouseExited(event -> addObjectButton.setVisible(false));
        }

        setGraphic(container);
    }

    private boolean isReadonly() {
        // The cell is read-only when it or the table is not editable, or when LibraryAccessManager
        // refuses editing for this row and the column's template. The column must be a
        // FieldTableColumn.
        return !isEditable() || !getTableView().isEditable() || !LibraryAccessManager.isEditable(getTableView().getItems().get(getIndex()), ((FieldTableColumn)getTableColumn()).getTemplate());
    }

    private void setItemContextMenu(T obj, Node button) {
        button.setOnContextMenuRequested(e -> {
            // Ignores a further request while this button's menu is open. The style class marks
            // that state and is removed when the menu hides.
            if (button.getStyleClass().contains("table-cell-object-selected")) {
                return;
            }
            // Only this row is selected before the menu appears.
            getTableView().getSelectionModel().clearAndSelect(getIndex());

            ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().addAll(createContextMenuItems(obj));
            contextMenu.show(button, e.getScreenX(), e.getScreenY());
            button.getStyleClass().add("table-cell-object-selected");
            contextMenu.setOnHidden(event -> button.getStyleClass().remove("table-cell-object-selected"));
            e.consume();
        });
    }

    @NotNull
    protected List<MenuItem> createContextMenuItems(T obj) {
        MenuItem deleteMenuItem = new MenuItem(CommonStrings.getString("delete"));
        deleteMenuItem.setOnAction(event -> deleteItem(obj));
        // Delete is disabled when the template is required and fewer than two objects remain. With
        // one object it is disabled; with two it is enabled.
        deleteMenuItem.setDisable(((FieldTableColumn) getTableColumn()).getTemplate().isRequired() && getItem().size() < 2);
        return Collections.singletonList(deleteMenuItem);
    }

    private void deleteItem(T obj) {
        // Changes are made on a copy, so the current item list is untouched until the commit.
        // remove drops only the first equal object.
        List<T> newItems = new ArrayList<>(getItem());
        newItems.remove(obj);
        // TableCell.commitEdit does nothing unless the cell is editing, so the table is put into
        // edit mode for this cell first.
        getTableView().edit(getIndex(), getTableColumn());
        commitEdit(newItems);
    }

    protected void addItems(List<T> items) {
        // Edit mode is entered before committing for the same reason as in deleteItem.
        getTableView().edit(getIndex(), getTableColumn());
        List<T> newItems = new ArrayList<>(getItem());
        newItems.addAll(items);
        commitEdit(newItems);
    }

    protected void onAddObject() {
        if (objectCreator != null) {
            getTableView().getSelectionModel().clearAndSelect(getIndex());
            List<T> newItems = objectCreator.apply(this);
            if (newItems != null) {
                addItems(newItems);
            }
        }
    }

    /**
     * Subclasses override this to return false and hide the plus button.
     */
    protected boolean isSupportAddObject() {
        return true;
    }

    @NotNull
    private Button createAddObjectButton() {
        Button addObjectButton = new Button();
        addObjectButton.setGraphic(new ImageView("/images/toolbar/bootstrap/plus_grey_18dp.png"));
        addObjectButton.managedProperty().bind(addObjectButton.visibleProperty());
        addObjectButton.setVisible(false);
        addObjectButton.setFocusTraversable(false);
        addObjectButton.setOnAction(event -> {
            onAddObject();
        });
        addObjectButton.setPadding(new Insets(0,5,0,5));
        addObjectButton.setContentDisplay(ContentDisplay.CENTER);
        addObjectButton.setMinHeight(31f);
        return addObjectButton;
    }

    /**
     * Hook for an icon beside the name; null means a text-only button.
     */
    protected Node createObjectNodeGraphics(E row, T obj) {
       return null;
    }

    protected void open(E row, T obj, Node node) {
        objectOpener.open(row, obj, node);
    }

    @NotNull
    protected Node createObjectNode(E row, T obj) {
        String name = nameConverter.toString(obj);
        Button button = new Button(name);
        button.getStyleClass().add("table-cell-object");

        Node nodeGraphics = createObjectNodeGraphics(row, obj);
        if (nodeGraphics != null) {
            button.setGraphic(nodeGraphics);
        }

        button.setFocusTraversable(false);
        button.setAlignment(Pos.CENTER_LEFT);
        // The row and object are captured when the button is built, and each cell update builds
        // new buttons with new handlers.
        button.setOnAction(event -> open(row, obj, button));
        button.setTooltip(new Tooltip(name));
        return button;
    }

    /**
     * Callback that opens one object. It receives the row, the object and the clicked button.
     */
    public interface IObjectOpener<E, T> {
        void open(E row, T obj, Node ownerNode);
    }
}
