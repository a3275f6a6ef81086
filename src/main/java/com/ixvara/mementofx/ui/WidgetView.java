/*
 * Shows one library widget as a card. An optional header holds the icon and title, the widget
 * type's builder supplies the content node, and a menu button offers edit, copy and delete. Each
 * menu action calls a listener property, and the button is visible while at least one listener is
 * set. A widget color other than -1 becomes the card background, and a dark color turns the title
 * white. update hands a new item to the same builder so it can refresh the existing content node
 * in place.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.LoadLibraryWidgetsService;

import java.util.Arrays;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class WidgetView extends VBox {
    private Node content;
    private LoadLibraryWidgetsService.WidgetItem widgetItem;
    /**
     * The listeners are observable properties so the menu items and the button's visibility can
     * bind to whether each one is set.
     */
    private ObjectProperty<Consumer<LoadLibraryWidgetsService.WidgetItem>> onEditListener = new SimpleObjectProperty<>();
    private ObjectProperty<Consumer<LoadLibraryWidgetsService.WidgetItem>> onCopyListener = new SimpleObjectProperty<>();
    private ObjectProperty<Consumer<LoadLibraryWidgetsService.WidgetItem>> onDeleteListener = new SimpleObjectProperty<>();

    public WidgetView(LoadLibraryWidgetsService.WidgetItem widgetItem) {
        // 5.0 is the vertical spacing between the header and the content.
        super(5.0);
        this.widgetItem = widgetItem;
        getStyleClass().setAll("widget_item_layout");
        setPadding(new Insets(8.0, 10.0, 8.0, 10.0));
        // a color of -1 means the widget has no own background color
        boolean darkMode = widgetItem.getWidget().getColor() != -1 &&
                ColorUtils.isColorDark(ColorUtils.colorFromInt(widgetItem.getWidget().getColor()));
        // The button is made before either layout branch because it goes into the header when
        // there is one, and otherwise beside the content.
        Node menuButton = createMenuButton();
        // The binding affects only visibility, not management, so the button keeps its space in
        // the row when no listener is set.
        menuButton.visibleProperty().bind(Bindings.or(
                Bindings.or(onEditListener.isNotNull(), onCopyListener.isNotNull()), onDeleteListener.isNotNull()));
        // A header is built when the widget shows its name or has a non-empty icon id.
        boolean existsHeader = widgetItem.getWidget().isDisplayName() || StringUtils.isNotEmpty(widgetItem.getWidget().getIcon());
        if (existsHeader){
            HBox header = new HBox(5.0);
            if (StringUtils.isNotEmpty(widgetItem.getWidget().getIcon())){
                ImageView imageview = new ImageView(LibraryIconLoader.GET.loadIconById(widgetItem.getWidget().getIcon(), 24));
                header.getChildren().add(imageview);
            }
            if (widgetItem.getWidget().isDisplayName()){
                Label title = new Label(widgetItem.getWidget().getTitle());
                title.setStyle("-fx-font-size:16;");
                if (darkMode)
                    title.setTextFill(Color.WHITE);
                header.getChildren().add(title);
            }
            // This spacer grows to take the free width, which pushes the menu button to the right
            // edge.
            Pane empty = new Pane();
            HBox.setHgrow(empty, Priority.SOMETIMES);
            header.getChildren().addAll(empty, menuButton);
            // The negative right inset pulls the button 8 px into the card's 10 px right padding.
            header.setPadding(new Insets(0.0, -8.0, 0.0, 0.0));
            header.setAlignment(Pos.CENTER_LEFT);
            getChildren().add(header);
        }
        content = widgetItem.getWidget().getType().builder().createView(this,
                widgetItem.getWidget(), widgetItem.data);
        // The builder may return null. An empty Pane replaces it so the layout and later update
        // calls always have a node.
        if (content == null)
            content = new Pane();
        if (existsHeader){
            getChildren().add(content);
        }
        else{
            // Without a header, the content and the menu button share one row, and the content
            // grows to push the button right.
            HBox.setHgrow(content, Priority.SOMETIMES);
            HBox layout = new HBox(content, menuButton);
            layout.setPadding(new Insets(0.0, -8.0, 0.0, 0.0));
            getChildren().add(layout);
        }
        if (widgetItem.getWidget().getColor() != -1){
            // The int color is turned into a hex string and combined with 4px rounded corners.
            setStyle("-fx-background-color: #" + ColorUtils.getHexString(ColorUtils.colorFromInt(widgetItem.getWidget().getColor())) + "; -fx-background-radius: 4px;");
        }
    }

    /**
     * Only the builder touches the view here. The header, menu and background stay as the
     * constructor built them, and the builder's boolean result is returned unchanged.
     */
    public boolean update(LoadLibraryWidgetsService.WidgetItem widgetItem) {
        this.widgetItem = widgetItem;
        return widgetItem.getWidget().getType().builder().update(widgetItem.getWidget(), content, widgetItem.data);
    }

    @NotNull
    private Node createMenuButton() {
        MenuButton menuButton = new MenuButton();
        menuButton.getStyleClass().add("menu-button-without-arrow");
        menuButton.setFocusTraversable(false);
        menuButton.setGraphic(UIUtils.createImageViewWithStyle("icon_widget_menu"));
        // The lambdas read the widgetItem field when clicked, so they pass the item most recently
        // given to update.
        menuButton.getItems().setAll(Arrays.asList(
                UIUtils.createMenuItem("edit", null, actionEvent -> onEditListener.get().accept(widgetItem), null, onEditListener.isNotNull()),
                UIUtils.createMenuItem("copy", null, actionEvent -> onCopyListener.get().accept(widgetItem), null, onCopyListener.isNotNull()),
                UIUtils.createMenuItem("library.permissions.delete", null, actionEvent -> onDeleteListener.get().accept(widgetItem), null, onDeleteListener.isNotNull())
        ));
        return menuButton;
    }

    public void setOnEditListener(Consumer<LoadLibraryWidgetsService.WidgetItem> onEditListener) {
        this.onEditListener.set(onEditListener);
    }

    public void setOnCopyListener(Consumer<LoadLibraryWidgetsService.WidgetItem> onCopyListener) {
        this.onCopyListener.set(onCopyListener);
    }

    public void setOnDeleteListener(Consumer<LoadLibraryWidgetsService.WidgetItem> onDeleteListener) {
        this.onDeleteListener.set(onDeleteListener);
    }

    public LoadLibraryWidgetsService.WidgetItem getWidgetItem() {
        return widgetItem;
    }
}
