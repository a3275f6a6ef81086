/*
 * Tests the script widget builder, from a script's ui() calls to working JavaFX controls.
 * createData runs the widget's script and yields a JsUIView. The script builds a layout of a text,
 * an edit and a button. createView turns that into a Parent whose first three children are a
 * Label, a TextField and a Button. Firing the button runs the script's callback, which appends "!"
 * to the edit's text.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;

import java.util.List;
import java.util.UUID;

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
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    @Test
    void scriptWidgetBuildsTextAndButton() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        // The Trigger comes from a fresh options object and then receives the script source.
        Trigger script = new ScriptWidgetBuilder.ScriptWidgetOptions().getScript();
        // The edit starts as "a", the text greets with the library title, and the Go button's
        // callback appends "!" to the edit's text.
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
        // createData runs the script and must hand back the script's UI description, not nodes.
        assertInstanceOf(JsUIView.class, data);
        Parent[] view = new Parent[1];
        MementoTestSupport.onFx(() -> view[0] = (Parent) builder.createView(new Pane(), widget, data));

        List<Node> nodes = view[0].getChildrenUnmodifiable();
        // "Hello Library" expects the test library's title to be "Library", as lib().title reads
        // it.
        assertEquals("Hello Library", ((Label) nodes.get(0)).getText());
        TextField edit = (TextField) nodes.get(1);
        Button button = (Button) nodes.get(2);
        assertEquals("Go", button.getText());
        MementoTestSupport.onFx(button::fire);
        // The empty task gives anything the click queued on the FX thread a turn before the
        // assert; the expected "a!" is the initial "a" plus "!".
        MementoTestSupport.onFx(() -> { });
        assertEquals("a!", edit.getText());
    }
}
