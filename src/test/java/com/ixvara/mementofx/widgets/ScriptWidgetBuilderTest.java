package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.resources.CommonStringResourcesProvider;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class ScriptWidgetBuilderTest {

    @BeforeAll
    static void setUp() {
        Platform.startup(() -> { });
        MementoApp.app = new MementoApp();
        CommonStrings.GET.init(new CommonStringResourcesProvider());
        Database.DB.init();
    }

    private static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    void scriptWidgetBuildsTextAndButton() throws Exception {
        LocalLibrary library = LocalLibrary.create();
        library.setTitle("Books");
        library.persist();
        Trigger script = new ScriptWidgetBuilder.ScriptWidgetOptions().getScript();
        script.setScript("var e = ui().edit('a');"
                + "ui().layout([ui().text('Hello ' + lib().title), e,"
                + " ui().button('Go', function() { e.text = e.text + '!'; })])");
        ScriptWidgetBuilder.ScriptWidgetOptions options = new ScriptWidgetBuilder.ScriptWidgetOptions();
        options.script = script;
        Widget widget = new Widget();
        widget.setUuid(UUID.randomUUID().toString());
        widget.setLibraryUUID(library.getUuid());
        widget.setOptions(new Gson().toJson(options));
        ScriptWidgetBuilder builder = new ScriptWidgetBuilder();

        Object data = builder.createData(widget, library);
        assertInstanceOf(JsUIView.class, data);
        Parent view = (Parent) fx(() -> builder.createView(new Pane(), widget, data));

        List<Node> nodes = view.getChildrenUnmodifiable();
        assertEquals("Hello Books", ((Label) nodes.get(0)).getText());
        TextField edit = (TextField) nodes.get(1);
        Button button = (Button) nodes.get(2);
        assertEquals("Go", button.getText());
        fx(() -> { button.fire(); return null; });
        assertEquals("a!", fx(edit::getText));
    }
}
