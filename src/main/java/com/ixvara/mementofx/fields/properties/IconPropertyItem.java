/*
 * Offers a string icon id as a property-sheet item whose editor shows the icon beside a "..."
 * button. createEditor wraps a new IconChoiceEditor in a ControlsFX editor that writes incoming
 * values into the editor's iconProperty and reads changes back from it. A listener on iconProperty
 * reloads the image whenever the id changes. The button opens an icon dialog whose choice goes
 * into that same property, so the sheet sees dialog edits too.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.mementofx.dialogs.SelectIconDialog;
import com.ixvara.mementofx.resources.LibraryIconLoader;

import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;

public class IconPropertyItem extends FieldPropertyItem<String> implements IPropertyEditorCreater {
    private final String defaultIconId;
    private final String[] iconsPacks;
    private final Pos alignment;
    private final boolean clearIcon;

    public IconPropertyItem(String[] iconsPacks, String name, String value, Consumer<String> saver, String defaultIconId, Pos alignment, boolean clearIcon) {
        super(name, String.class, value, saver);
        this.iconsPacks = iconsPacks;
        this.defaultIconId = defaultIconId;
        this.alignment = alignment;
        this.clearIcon = clearIcon;
    }

    @Override
    public PropertyEditor<?> createEditor() {
        // Each call builds a fresh node, so editors never share an iconProperty; the anonymous
        // class may read the nested class's private field because both sit in one top-level class.
        return new AbstractPropertyEditor<String, IconPropertyItem.IconChoiceEditor>(
                this,
                new IconChoiceEditor(defaultIconId, alignment, iconsPacks, clearIcon)) {
            @Override
            public void setValue(String value) {
                getEditor().iconProperty.set(value);
            }

            @Override
            protected ObservableValue<String> getObservableValue() {
                return getEditor().iconProperty;
            }
        };
    }

    public static class IconChoiceEditor extends HBox {
        private final StringProperty iconProperty = new SimpleStringProperty();
        private final String defaultIconId;
        private final String[] iconsPacks;
        private final boolean clearIcon;

        public IconChoiceEditor(String defaultIconId, Pos alignment, String[] iconsPacks, boolean clearIcon) {
            super(10);
            this.defaultIconId = defaultIconId;
            this.iconsPacks = iconsPacks;
            this.clearIcon = clearIcon;
            setAlignment(alignment);

            // iconProperty is still null here, so the first image is the default icon, or no image
            // when no default id is set.
            ImageView imageview = new ImageView(getImage(iconProperty.get()));

            Button button = new Button("...");
            button.setCursor(Cursor.DEFAULT);
            button.setOnAction(event -> edit());
            button.setFocusTraversable(false);

            // CENTER_LEFT puts the button before the image; any other alignment puts the image
            // first.
            if (alignment == Pos.CENTER_LEFT) {
                getChildren().addAll(button, imageview);
            } else {
                getChildren().addAll(imageview, button);
            }

            iconProperty.addListener((o, oldValue, newValue) -> imageview.setImage(getImage(newValue)));
        }

        /**
         * Returns null only when both ids are null or empty; otherwise it loads at 24 px the given
         * id, or the default id when the given one is null, e.g. null with default "star" loads
         * "star".
         */
        private Image getImage(String iconId) {
            return StringUtils.isEmpty(iconId) && StringUtils.isEmpty(defaultIconId)? null :
                    LibraryIconLoader.GET.loadIconById(iconId != null ? iconId : defaultIconId, 24);
        }

        protected void edit() {
            // The dialog previews icons at size 32; if it is cancelled the Optional is empty and
            // the current icon stays.
            SelectIconDialog iconDialog = new SelectIconDialog(iconsPacks, 32, false, clearIcon);
            iconDialog.showAndWait().ifPresent(s -> {
                // "default" resets the icon to the default one
                if("default".equals(s)) {
                    iconProperty.set(defaultIconId);
                } else {
                    iconProperty.set(s);
                }
            });
        }
    }
}
