/*
 * Builds a JavaFX node tree from a script-defined view tree and connects control events back to
 * JavaScript functions. render() starts at the root view and dispatches each view by its type.
 * Layouts and pages recurse into their children. Most controls get shared sizing and an id through
 * initNode, and a bridge object is attached to the view so script code can later read or change
 * the live control. Control events go through runJavaScriptFunction, which runs the function on
 * the script executor and waits for it, unless the restoring flag is set.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.ui.JsUIButton;
import com.ixvara.droidbase.script.js.ui.JsUICheckbox;
import com.ixvara.droidbase.script.js.ui.JsUIChoiceBox;
import com.ixvara.droidbase.script.js.ui.JsUIImage;
import com.ixvara.droidbase.script.js.ui.JsUILayout;
import com.ixvara.droidbase.script.js.ui.JsUIPages;
import com.ixvara.droidbase.script.js.ui.JsUIText;
import com.ixvara.droidbase.script.js.ui.JsUITextEditor;
import com.ixvara.droidbase.script.js.ui.JsUIView;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.events.ReloadCurrentLibraryEvent;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.ixvara.mementofx.script.bridges.UICheckboxBridge;
import com.ixvara.mementofx.script.bridges.UIChoiceBoxBridge;
import com.ixvara.mementofx.script.bridges.UIImageBridge;
import com.ixvara.mementofx.script.bridges.UITextBridge;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.mementofx.ui.theme.FontOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/** Рендер виджетов */
public class ScriptUIRender {
    private static final Logger log = Logger.getLogger(ScriptHelper.class.getName());

    private final JsUIView root;
    private final ExecutorService scriptExecutor;
    private final Scriptable scriptScope;
    /**
     * While this is true, runJavaScriptFunction returns at once, so selection or check changes
     * made during that time fire no script action. It starts false and changes only through
     * setRestoring.
     */
    private boolean restoring = false;

    public ScriptUIRender(JsUIView root, ExecutorService scriptExecutor, Scriptable scriptScope) {
        this.root = root;
        this.scriptExecutor = scriptExecutor;
        this.scriptScope = scriptScope;
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public Node render(){
        return render(root);
    }

    /**
     * Checks run in order and the first match wins, so JsUITextEditor is tested before JsUIText. A
     * view of any other type yields null, which the layout and pages renderers filter out, so that
     * view is dropped from the tree.
     */
    private Node render(JsUIView v) {
        if (v instanceof JsUILayout){
            return renderLayout((JsUILayout) v);
        }
        if (v instanceof JsUICheckbox){
            return renderCheckBox((JsUICheckbox) v);
        }
        if (v instanceof JsUIButton){
            return renderButton((JsUIButton) v);
        }
        if (v instanceof JsUITextEditor){
            return renderTextEditor((JsUITextEditor) v);
        }
        if (v instanceof JsUIText){
            return renderText((JsUIText) v);
        }
        if (v instanceof JsUIImage){
            return renderImage((JsUIImage) v);
        }
        if (v instanceof JsUIChoiceBox){
            return renderChoiceBox((JsUIChoiceBox) v);
        }
        if (v instanceof JsUIPages){
            return renderPages((JsUIPages) v);
        }
        return null;
    }

    private Node renderChoiceBox(JsUIChoiceBox v) {
        ComboBox<String> choiceBox = new ComboBox<>();
        // FXCollections.observableList wraps the view's own list rather than copying it, so the
        // combo box is backed by that list.
        choiceBox.setItems(FXCollections.observableList(v.getItems()));
        choiceBox.getSelectionModel().select(v.getSelected());
        choiceBox.setMaxWidth(java.lang.Double.MAX_VALUE);
        // The listener is added after the initial select, so the starting selection does not call
        // the change action. Later changes pass the new index as a one-element array, and -1 when
        // the selection is cleared.
        if (v.getChangeAction() != null) {
            choiceBox.getSelectionModel().selectedIndexProperty().addListener((observableValue, number, position) -> runJavaScriptFunction(v.getChangeAction(), new Integer[]{position.intValue()}));
        }
        initNode(choiceBox, v);
        v.setBridge(new UIChoiceBoxBridge(choiceBox));
        return choiceBox;
    }

    private Node renderImage(JsUIImage v) {
        ImageView imageView = new ImageView();
        // Only the given dimensions are fitted and the ratio is kept. For example, width 100 with
        // no height fits the image to 100 wide. With neither set, the image is fitted to 200 high.
        if (v.getWidth() != null){
            imageView.setFitWidth(v.getWidth().intValue());
        }
        if (v.getHeight() != null){
            imageView.setFitHeight(v.getHeight().intValue());
        }
        if (v.getWidth() == null && v.getHeight() == null){
            imageView.setFitHeight(200);
        }
        imageView.setPreserveRatio(true);
        // Fit sizes are set before this call because, for http and file sources, the static loader
        // reads them to size the request.
        UIImageBridge.setImage(imageView, v.getImage());
        v.setBridge(new UIImageBridge(imageView));
        return imageView;
    }

    private Node renderText(JsUIText v) {
        Label label = new Label(v.getText());
        initNode(label, v);
        if (v.getFont() != null){
            applyTextFont(label, v.getFont());
        }
        return label;
    }

    private void applyTextFont(Label label, JsUIText.JsUITextFont font) {
        FontOptions fontOptions = new FontOptions();
        fontOptions.familyDesktop = font.getFamily();
        // Unset font parts fall back to size 14, the "Regular" style and the color constant below.
        // The family is passed through as is, even when it is null.
        fontOptions.size = font.getSize() != null ? font.getSize().intValue() : 14;
        fontOptions.setFontStyle(font.getStyle() != null ? font.getStyle() : "Regular");
        fontOptions.color = font.getColor() != null ? font.getColor().intValue() : 0xFFFFFFFF;
        fontOptions.apply(label);
    }

    private Node renderTextEditor(JsUITextEditor v) {
        TextField textField = new TextField(v.getText());
        initNode(textField, v);
        v.setBridge(new UITextBridge(textField));
        return textField;
    }

    private Node renderButton(JsUIButton v) {
        Button button = new Button(v.getText());
        // Every button starts at the shared field-button minimum width. An icon-only button,
        // meaning an icon with empty text, drops to 24 to match the icon size. initNode runs
        // afterwards, so an explicit width from the script replaces either minimum.
        button.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);

        if (StringUtils.isNotEmpty(v.getIcon())) {
            button.setGraphic(new ImageView(LibraryIconLoader.GET.loadIconById(v.getIcon(), 24)));
            if (StringUtils.isEmpty(button.getText())){
                button.setMinWidth(24);
            }
        }

        initNode(button, v);
        if (v.getClickAction() != null){
            // The click function is called with no arguments.
            button.setOnAction(e -> runJavaScriptFunction(v.getClickAction(), new String[0]));
        }
        return button;
    }

    /**
     * Does nothing while restoring. Otherwise it calls the function on the script executor, with
     * scriptScope as the scope and the function's parent scope as "this". It then blocks on
     * future.get() until the call ends, so the event handler that triggered it waits for the
     * script. A result of exactly Boolean true posts a ReloadCurrentLibraryEvent, queued back onto
     * the FX thread with Platform.runLater. Any failure, including an error thrown inside the
     * script and wrapped by the future, is logged and not rethrown.
     */
    private void runJavaScriptFunction(Function clickAction, Object[] args) {
        Future<?> future = null;
        try{
            if (this.restoring){
                return;
            }
            future = scriptExecutor.submit(() -> {
                Object result = clickAction.call(Context.getCurrentContext(), scriptScope, clickAction.getParentScope(), args);
                if (Boolean.TRUE.equals(result)){
                    Platform.runLater(() -> MementoApp.app.getEventBus().post(new ReloadCurrentLibraryEvent()).now());
                }
            });
            future.get();
        }catch (Exception e){
            log.log(Level.SEVERE, "Can't execute java script function", e);
        }
    }

    private Node renderCheckBox(JsUICheckbox v) {
        CheckBox checkBox = new CheckBox(v.getText());
        // The initial state is set before the listener is attached, so it does not fire the change
        // action. Later changes pass the new state as a one-element Boolean array.
        checkBox.setSelected(v.getChecked());
        if (v.getChangeAction() != null) {
            checkBox.selectedProperty().addListener((observableValue, aBoolean, isChecked) -> runJavaScriptFunction(v.getChangeAction(), new Boolean[]{isChecked}));
        }
        initNode(checkBox, v);
        v.setBridge(new UICheckboxBridge(checkBox));
        return checkBox;
    }

    private Node renderLayout(JsUILayout v) {
        // Orientation 0 gives a horizontal row and any other value gives a vertical column, both
        // with 5 pixels between children. Children are rendered in order and nulls are skipped.
        Pane layout = v.getOrientation() == 0 ? new HBox(5) : new VBox(5);
        initNode(layout, v);
        v.getChildren().stream().map(this::render).filter(Objects::nonNull).forEach(v1 -> layout.getChildren().add(v1));
        return layout;
    }

    private Node renderPages(JsUIPages v) {
        // Every page is rendered up front. The page count is the number of children that rendered
        // to a non-null node, and the page factory returns the prebuilt node at the requested
        // index.
        List<Node> nodes = new ArrayList<>(v.getChildren().stream().map(this::render).filter(Objects::nonNull).collect(Collectors.toList()));
        Pagination pagination = new Pagination(nodes.size());
        pagination.getStyleClass().add("compact_pagination");
        pagination.setPageFactory(nodes::get);
        return pagination;
    }

    /**
     * A script width sets both the preferred and the minimum width, so the control won't shrink
     * below it. A script height sets only the preferred height, and the tag becomes the node id.
     */
    private void initNode(Region node, JsUIView jsView) {
        if (jsView.getWidth() != null){
            node.setPrefWidth(jsView.getWidth().intValue());
            node.setMinWidth(jsView.getWidth().intValue());
        }
        if (jsView.getHeight() != null){
            node.setPrefHeight(jsView.getHeight().intValue());
        }
        if (jsView.getTag() != null){
            node.setId(jsView.getTag());
        }
    }
}
