/*
 * Collects argument values for a trigger in an FXML dialog titled with the trigger's name. The
 * argument field templates become a blank entry for the controller to edit. OK returns the
 * controller's argument fields.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.controllers.ActionArgumentsDialogController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;

import java.util.Collection;
import java.util.List;

import javafx.scene.control.ButtonType;

public class ActionArgumentsDialog extends DialogFXMLBase<Collection<EntryField>, ActionArgumentsDialogController> {

    public ActionArgumentsDialog(LocalLibrary library, Trigger trigger, List<FieldTemplate> arguments) {
        super("/views/action_arguments_dialog.fxml");

        setTitle(trigger.getName());

        // An empty entry made from the argument templates and tied to the library's UUID gives the
        // controller one editable field per argument.
        Entry entry = Entry.createEmpty(arguments, library.getUuid());

        getController().init(library, entry);

        getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL, ButtonType.OK);

        // OK returns the controller's current argument fields; Cancel or closing the window
        // returns null, so showAndWait gives an empty Optional.
        setResultConverter(param -> param == ButtonType.OK ? getController().getArguments() : null);
    }
}
