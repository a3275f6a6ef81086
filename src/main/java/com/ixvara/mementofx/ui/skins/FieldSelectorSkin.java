/*
 * Extends the ControlsFX list selection skin by appending a separator and up and down arrow
 * buttons to its column of transfer buttons. Both buttons and the target list are then handed to a
 * binding helper.
 */
package com.ixvara.mementofx.ui.skins;

import com.ixvara.mementofx.utils.BindingUtils;
import com.ixvara.mementofx.utils.UIUtils;

import impl.org.controlsfx.skin.ListSelectionViewSkin;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.ListSelectionView;
import org.controlsfx.glyphfont.FontAwesome;

public class FieldSelectorSkin<T> extends ListSelectionViewSkin<T> {
    public FieldSelectorSkin(ListSelectionView<T> view) {
        super(view);

        VBox buttonsVBox = getButtonsBox();
        FontAwesome fontAwesome = new FontAwesome();

        Button up = new Button("", fontAwesome.create(FontAwesome.Glyph.ANGLE_UP));
        Button down = new Button("", fontAwesome.create(FontAwesome.Glyph.ANGLE_DOWN));

        Separator separator = new Separator();
        separator.setPadding(new Insets(5,0,5,0));

        buttonsVBox.getChildren().addAll(separator, up, down);
        BindingUtils.bindingMoveButtonsToList(up, down, getTargetListView());
    }

    private VBox getButtonsBox() {
        // Reaches into the parent skin's layout: its first child must be a GridPane whose node at
        // index (1, 1) is a StackPane holding the button VBox first. Any other structure fails
        // with a ClassCastException.
        GridPane gridPane = (GridPane) getChildren().get(0);
        StackPane buttonsPane = (StackPane) UIUtils.getNodeByRowColumnIndex(1, 1, gridPane);
        return (VBox) buttonsPane.getChildren().get(0);
    }
}
