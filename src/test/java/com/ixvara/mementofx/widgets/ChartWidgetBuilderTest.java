/*
 * Tests the chart widget builder. With a pie chart over a Name and a Count field, entries stored
 * in the library must reach the web page that draws the chart. With no entries, or with a field
 * that is gone, the view must be a Label carrying the matching message. widget() builds a Widget
 * whose options are the Gson JSON of ChartWidgetOptions holding such a pie chart. Each test first
 * calls createData for the widget and library, then createView with that data.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.charts.builders.PieChartOptionsBuilder;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixvara.mementofx.MementoTestSupport.onFx;
import static com.ixvara.mementofx.MementoTestSupport.template;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ChartWidgetBuilderTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    private static Widget widget(String lib, String categoryField, String valueField) {
        // The chart names its category and value fields by id; the tests pass field UUIDs or other
        // strings.
        PieChartOptionsBuilder.PieChartOptions chart = new PieChartOptionsBuilder.PieChartOptions();
        chart._catFieldId = categoryField;
        chart._valFieldId = valueField;
        // the options as the chart dialog leaves them when its other choices keep their shown defaults
        new PieChartOptionsBuilder().prepareChartProperties(new SimplePropertySheet(), new ArrayList<>(ModelUtils.getFields(lib)), chart, () -> {});
        ChartWidgetBuilder.ChartWidgetOptions options = new ChartWidgetBuilder.ChartWidgetOptions();
        options.setChartOptions(chart);
        Widget widget = new Widget();
        widget.setUuid(UUID.randomUUID().toString());
        widget.setLibraryUUID(lib);
        // Gson turns the whole options object, pie chart included, into the widget's options
        // string.
        widget.setOptions(new Gson().toJson(options));
        return widget;
    }

    @Test
    void pieWidgetHandsEntriesToItsPage() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        String lib = library.getUuid();
        FieldTemplate name = template(lib, "Name", "ft_string", 0);
        FieldTemplate count = template(lib, "Count", "ft_int", 1);
        MementoTestSupport.storeFields(name, count);
        // Two entries, each with Count set to the length of its Name: "Alpha" gives 5 and "Beta"
        // gives 4, the values expected in the drawn rows.
        ModelUtils.batchPersist(lib, Stream.of("Alpha", "Beta").map(n -> {
            Entry entry = Entry.createEmpty(ModelUtils.getFields(lib), lib);
            // Indexes 0 and 1 assume getFields returns Name before Count, the order in which the
            // templates were numbered.
            entry.getField(0).getContent().setStringContent(n);
            entry.getField(1).getContent().setIntContent(n.length());
            return entry;
        }).collect(Collectors.toList()));

        // widget() reads the library's fields, so it must run after storeFields above.
        Widget widget = widget(lib, name.getUuid(), count.getUuid());
        ChartWidgetBuilder builder = new ChartWidgetBuilder();
        // createData runs on the test thread, before and apart from the view.
        Object data = builder.createData(widget, library);
        // A one-element array lets the FX lambda hand the created view out to the polling loop.
        Node[] view = new Node[1];
        onFx(() -> {
            StackPane root = new StackPane();
            root.getChildren().add(view[0] = builder.createView(root, widget, data));
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 400, 300));
            stage.show();
        });
        // what the page drew: the column labels, then each row's category and value
        String script = "window.chartLast ? JSON.stringify([chartLast.data.cols.map(function (c) { return c.label; })]"
                + ".concat(chartLast.data.rows.map(function (r) { return [r.c[0].v, r.c[1].v]; }))) : null";
        // drawn[0] stays null while the page has no chartLast, so the loop keeps polling until the
        // page has drawn.
        Object[] drawn = new Object[1];
        // At most 100 polls 100 ms apart, about 10 seconds; if all of them find nothing, drawn[0]
        // stays null and the assert fails.
        for (int i = 0; i < 100 && drawn[0] == null; i++) {
            Thread.sleep(100);
            onFx(() -> {
                // The WebView is looked up inside the widget's view on the FX thread, because
                // JavaFX lets a WebEngine be used only there.
                Node web = view[0].lookup(".web-view");
                drawn[0] = web == null ? null : ((WebView) web).getEngine().executeScript(script);
            });
        }
        // First the column labels, then each row as [category, value]: Alpha with 5 and Beta with
        // 4.
        assertEquals("[[\"Name\",\"Count\"],[\"Alpha\",5],[\"Beta\",4]]", drawn[0]);
    }

    @Test
    void widgetWithoutEntriesOrWithRemovedFieldShowsText() {
        LocalLibrary library = MementoTestSupport.library();
        String lib = library.getUuid();
        FieldTemplate name = template(lib, "Name", "ft_string", 0);
        MementoTestSupport.storeFields(name);
        ChartWidgetBuilder builder = new ChartWidgetBuilder();

        // No entries were stored in this library, so the view is a Label with the charts.empty
        // text.
        Widget empty = widget(lib, name.getUuid(), "COUNT");
        assertEquals(CommonStrings.getString("charts.empty"),
                ((Label) builder.createView(new Pane(), empty, builder.createData(empty, library))).getText());
        // "removed-field" is no field of this library, so the text is the error string, a space,
        // then chart_field_missing.
        Widget removed = widget(lib, "removed-field", "COUNT");
        assertEquals(CommonStrings.getString("error") + " " + CommonStrings.getString("chart_field_missing"),
                ((Label) builder.createView(new Pane(), removed, builder.createData(removed, library))).getText());
    }
}
