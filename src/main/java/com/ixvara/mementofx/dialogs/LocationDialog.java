/*
 * Lets the user pick map locations and returns them as MapObject values.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.controllers.LocationDialogController;
import com.ixvara.mementofx.fields.MapFieldController;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonType;

public class LocationDialog extends DialogFXMLBase<List<MapFieldController.MapObject>, LocationDialogController> {

    public LocationDialog() {
        super("/views/location_dialog.fxml");

        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL, ButtonType.OK);
        // OK stays disabled until at least one location is selected.
        getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(Bindings.isEmpty(getController().getSelected()));

        // Each selected item becomes a new MapObject built from its position and title. Cancel
        // yields null.
        setResultConverter(dialogButton ->
                dialogButton == ButtonType.OK ? getController().getSelected().stream().map(m -> new MapFieldController.MapObject(m.getPosition(), m.getTitle())).collect(Collectors.toList()) : null);

        // onClose runs whenever the dialog is hidden, whichever button closed it.
        setOnHidden(event -> getController().onClose());
    }
}
