/*
 * Runs a button field whose action is a script with one argument and checks the message that
 * script shows. A static Messages list subscribed to the app's event bus collects every
 * notification text. The test builds the button's options as JSON, creates its card view inside a
 * new stage, queues an answer to the arguments dialog, fires the button, and then checks the
 * collected messages.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.Gson;
import com.ixvara.droidbase.triggers.ButtonActionType;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.events.ShowNotificationEvent;
import com.ixvara.mementofx.script.ActionScriptAttributes;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.engio.mbassy.listener.Handler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ButtonFieldControllerTest {
    /**
     * The list is static and is subscribed once in setUp; being copy-on-write, it can be read from
     * the test thread while the bus adds to it, without locking.
     */
    private static final Messages messages = new Messages();

    public static class Messages extends CopyOnWriteArrayList<String> {
        /**
         * The mbassy Handler annotation makes the bus deliver each ShowNotificationEvent to this
         * method.
         */
        @Handler
        public void onShowNotification(ShowNotificationEvent event) {
            add(event.getMessage());
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
        MementoApp.app.getEventBus().subscribe(messages);
    }

    /** Types the argument into the open arguments dialog and presses OK, as the user would. */
    private static void answerArgumentsDialog(String value) {
        // Finds the first window whose root contains a dialog pane; get throws if no dialog is
        // open.
        DialogPane dialog = (DialogPane) Window.getWindows().stream()
                .map(w -> w.getScene().getRoot().lookup(".dialog-pane"))
                .filter(DialogPane.class::isInstance).findFirst().get();
        ((TextInputControl) dialog.lookup(".text-input")).setText(value);
        ((Button) dialog.lookupButton(ButtonType.OK)).fire();
    }

    @Test
    void actionButtonScriptRunsWithArgument() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        // The script trigger is taken from a default options object and then edited.
        Trigger script = new ButtonFieldController.ButtonFieldJsonOption().getScript();
        script.setScript("message('Count is ' + arg('Count'))");
        // The argument template's name, Count, matches what the script reads with arg('Count').
        new ActionScriptAttributes().setArgumentsTemplates(Collections.singletonList(
                MementoTestSupport.template(library.getUuid(), "Count", "ft_string", 0))).save(script);
        ButtonFieldController.ButtonFieldJsonOption options = new ButtonFieldController.ButtonFieldJsonOption();
        options.type = ButtonActionType.SCRIPT.name();
        // The script is nested as JSON inside the options, and the options in turn are stored on
        // the template as JSON.
        options.script = new Gson().toJson(script);
        FieldTemplate run = MementoTestSupport.template(library.getUuid(), "Run", "ft_button", 1);
        run.setOptionsJson(new Gson().toJson(options));
        Entry entry = Entry.createEmpty(Collections.singletonList(run), library.getUuid());
        EntryField field = entry.getFieldByName("Run");
        ButtonFieldController controller = (ButtonFieldController) run.getController();

        MementoTestSupport.onFx(() -> {
            Pane card = new Pane();
            // The card is given a scene and stage before the button view is created in it.
            new Stage().setScene(new Scene(card));
            Node button = controller.createCardView(field, card);
            card.getChildren().add(button);
            controller.supervisorEntryFieldView(card, button, field, () -> entry);
            // The answer is queued before the click, so it runs on the FX thread once the
            // arguments dialog has been opened.
            Platform.runLater(() -> answerArgumentsDialog("42"));
            ((Button) button).fire();
        });
        // An empty FX task lets work queued by the click finish before the messages are checked.
        MementoTestSupport.onFx(() -> { });

        // Exactly one notification is expected, with the answered 42 put into the script's text.
        assertEquals(List.of("Count is 42"), messages);
    }
}
