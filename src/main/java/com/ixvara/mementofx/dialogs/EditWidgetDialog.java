/*
 * Edits a workplace widget in a resizable FXML dialog. Pressing OK runs the save before the dialog
 * closes: the controller writes its values into the widget, and the widget gets a UUID if it has
 * none. It is then persisted and committed to its library's workplace, and a push of that library
 * is started. No result converter is set, so the dialog's result is the ButtonType pressed.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.client.PushWorkplaceService;
import com.ixvara.mementofx.controllers.EditWidgetDialogController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.workplace.WorkplaceWidget;
import com.ixvara.resources.CommonStrings;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class EditWidgetDialog extends DialogFXMLBase<ButtonType, EditWidgetDialogController> {

    public EditWidgetDialog(Widget widget) {
        super("/views/edit_widget_dialog.fxml");
        setResizable(true);
        setTitle(CommonStrings.getString("edit_widget"));

        // The dialog's window already exists at this point, so its minimum size can be set before
        // it is shown.
        final Stage stage = (Stage) getDialogPane().getScene().getWindow();

        stage.setMinHeight(400);
        stage.setMinWidth(500);

        getController().init(widget);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        final Node okButton = getDialogPane().lookupButton(ButtonType.OK);
        // The filter does not consume the event, so the dialog still closes after saving.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> saveWidget(widget));
    }

    private void saveWidget(Widget newWidget) {
        getController().save(newWidget);
        // StringUtils.isEmpty is true for both null and "", so either case gets a generated id
        // before persist, commit and push use it.
        if (StringUtils.isEmpty(newWidget.getUuid())) {
            newWidget.setUuid(MyUUIDGenerator.generate());
        }

        newWidget.persist();
        new WorkplaceWidget(newWidget).commit(newWidget.getLibraryUUID());
        new PushWorkplaceService(Database.DB.libraries().get(newWidget.getLibraryUUID())).start();
    }
}
