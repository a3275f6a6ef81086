/*
 * Hosts a web view that loads a chart page and passes it the data table and options through a Java
 * object exposed to JavaScript. The steps run in order through a shared task queue: the web view
 * is built, a height change loads the page, a finished load injects the object and calls
 * loadChartLibrary, the page calls chartLibraryLoaded, and drawChart then runs and marks the view
 * initialized. A custom dispatcher can swallow double clicks.
 */
package com.ixvara.mementofx.charts.google;

import com.ixvara.mementofx.utils.TaskQueueFxExecutor;

import java.util.Map;

import javafx.concurrent.Worker;
import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleChartView extends AnchorPane {

    /**
     * Exposed to the page as window.InjectedObject; the page script calls its public methods to
     * fetch the options and data JSON and to report that the library is ready.
     */
    public class InjectedObjectBase {
        ChartDataTable          _data;

        JSONObject _optionJson = new JSONObject();

        public String getOptionsJson(){
            return _optionJson.toString();
        }

        public String getDataJson(){
            return _data.toString();
        }

        public void addOption(String k, Object v){
            try {
                _optionJson.put(k, v);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        public ChartDataTable getData(){
            return _data;
        }

        public void chartLibraryLoaded(){
            // Called from the page script; the draw is queued on the shared task queue rather than
            // run inside the callback.
            initTasks.addTask(GoogleChartView.this::onChartLibraryLoaded);
        }
    }

    protected WebView webview;
    protected WebEngine webengine;
    protected boolean initialized;
    protected boolean disableDoubleClick;
    private String chartResourcePath;
    private ChartDataTable data;
    private Map<String, Object> chartOptions;
    private InjectedObjectBase injectedObject;

    /**
     * Static, so all chart views queue their setup and callbacks on the same executor.
     */
    private static final TaskQueueFxExecutor initTasks = new TaskQueueFxExecutor();

    public GoogleChartView(String res, ChartDataTable data, Map<String, Object> chartOptions) {
        this.data = data;
        this.chartOptions = chartOptions;
        this.initialized = false;
        // Only queued here, so webview and webengine stay null until that task runs.
        initTasks.addTask(() -> initWebView(res));
    }

    private void initWebView(String res){
        chartResourcePath = res;
        webview = new WebView();
        EventDispatcher originalDispatcher = webview.getEventDispatcher();
        webview.setEventDispatcher(new MyEventDispatcher(originalDispatcher));

        webview.getEngine().setJavaScriptEnabled(true);
        webengine = webview.getEngine();

        setTopAnchor(webview, 0d);
        setLeftAnchor(webview, 0d);
        setBottomAnchor(webview,0d);
        setRightAnchor(webview,0d);

        // The page first loads once layout gives the view a height, and each later height change
        // reloads it, repeating the whole injection sequence.
        webview.heightProperty().addListener((observableValue, oldValue, newValue) -> {
            load();
        });

        getChildren().add(webview);

        webengine.getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                initTasks.addTask(this::onPageLoaded);
            }
        });


    }

    private void load(){
        webengine.load(getClass().getResource(chartResourcePath).toExternalForm());
    }

    private void onPageLoaded(){
        JSObject window = (JSObject)webengine.executeScript("window");

        injectedObject = new InjectedObjectBase();
        injectedObject._data = data;

        // The caller's options map is changed here, so the chart is drawn at the web view's
        // current height.
        chartOptions.put("height", webview.getHeight());
        chartOptions.forEach(injectedObject::addOption);

        window.setMember("InjectedObject", injectedObject);
        webengine.executeScript("loadChartLibrary()");
    }

    private void onChartLibraryLoaded(){
        webengine.executeScript("drawChart()");
        initialized = true;
    }

    private void chartResized(){
        if(initialized) {
            initTasks.addTask(this::onPageLoaded);
        }
    }

    public class MyEventDispatcher implements EventDispatcher {

        private final EventDispatcher originalDispatcher;

        public MyEventDispatcher(EventDispatcher originalDispatcher) {
            this.originalDispatcher = originalDispatcher;
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
            if (event instanceof MouseEvent){
                MouseEvent mouseEvent = (MouseEvent) event;
                // Double clicks are consumed only when disableDoubleClick is set; every event
                // still goes on to the original dispatcher.
                if (mouseEvent.getClickCount() == 2 && disableDoubleClick) {
                    mouseEvent.consume();
                }
            }
            return originalDispatcher.dispatchEvent(event, tail);
        }
    }
}
