/*
 * Lets the user pick a colour for one choice item and decide whether that colour also applies to
 * the item's text. The picker and the check box start from the item's current values. OK yields a
 * pair of the chosen colour and the check-box state, and any other button or closing the window
 * yields null.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.resources.CommonStrings;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Pair;

public class ChoiceItemColorPickerDialog extends Dialog<Pair<Color,Boolean>> {

    public ChoiceItemColorPickerDialog(ChoiceFieldControllerBase.ChoiceItem item) {
        setTitle(item.title);
        // A null stored colour is never passed to colorFromInt; in that case the picker starts on
        // ALICEBLUE.
        final ColorPicker colorPicker = new ColorPicker(item.color != null ? ColorUtils.colorFromInt(item.color) : Color.ALICEBLUE);

        final HBox box = new HBox(10, new Label(CommonStrings.getString("field.choice.item.color")), colorPicker);
        box.setAlignment(Pos.CENTER_LEFT);

        final CheckBox colorForTextCheck = new CheckBox(CommonStrings.getString("field.choice.item.color.for_text"));
        colorForTextCheck.setSelected(item.useColorForText);

        getDialogPane().setContent(new VBox(5, box, colorForTextCheck));

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        setResultConverter(param -> param == ButtonType.OK ? new Pair<>(colorPicker.getValue(), colorForTextCheck.isSelected()) : null);
    }
}
