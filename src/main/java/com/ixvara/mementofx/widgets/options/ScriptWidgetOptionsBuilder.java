/*
 * Supplies the main options tab for script widgets: an FXML view whose controller receives the
 * library's fields and the stored script trigger. No edit state lives in the model. Instead, save
 * reads the edited script text and the JavaScript library list back out of the tab's nodes by id,
 * writes them into the trigger and serializes the options onto the widget. save therefore needs
 * the tab content to contain nodes with the ids script and javaScriptLibraries.
 */
package com.ixvara.mementofx.widgets.options;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.controllers.EditScriptWidgetOptionsController;
import com.ixvara.mementofx.controllers.EditWidgetDialogController.WidgetEditModel;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.widgets.IWidgetOptionsBuilder;
import com.ixvara.mementofx.widgets.ScriptWidgetBuilder;

import java.util.ArrayList;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;

import org.fxmisc.richtext.CodeArea;

public class ScriptWidgetOptionsBuilder implements IWidgetOptionsBuilder {
    @Override
    public String getMainOptionsTabTitle() {
        return "script";
    }

    @Override
    public Node createWidgetMainOptionsNode(Widget widget, WidgetEditModel editModel) {
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(widget.getLibraryUUID());
        ScriptWidgetBuilder.ScriptWidgetOptions options = ScriptWidgetBuilder.ScriptWidgetOptions.get(widget);

        FXMLLoaderHelper<EditScriptWidgetOptionsController> loader =
                new FXMLLoaderHelper<>("/views/script_widget_options.fxml");
        loader.getController().init(new ArrayList<>(fields.values()), options.getScript());

        return new AnchorPane(loader.getLayout());
    }

    @Override
    public void customizeViewProperties(SimplePropertySheet viewProperties, WidgetEditModel widgetEditModel) {

    }

    @Override
    public WidgetEditModel createWidgetEditModel(Widget widget) {
        return new ScriptWidgetEditModel(widget);
    }

    @Override
    public void save(Widget widget, Tab mainTab, WidgetEditModel widgetEditModel) {
        ScriptWidgetBuilder.ScriptWidgetOptions options = ScriptWidgetBuilder.ScriptWidgetOptions.get(widget);

        // The node is found by its id and cast, so the FXML view must give that id to a CodeArea.
        CodeArea codeArea = (CodeArea) mainTab.getContent().lookup("#script");

        Trigger script = options.getScript();
        script.setScript(codeArea.getText());

        // The selected library names are read from the FlowPane's user data, which must hold an
        // ArrayList of strings for this cast.
        FlowPane jsLibraries = (FlowPane) mainTab.getContent().lookup("#javaScriptLibraries");
        //noinspection unchecked
        script.setJsLibs((ArrayList<String>) jsLibraries.getUserData());

        options.script = script;
        widget.setOptions(ModelUtils.gson.toJson(options));
    }

    /**
     * Carries no state beyond the base model. createWidgetEditModel still has to return a model
     * for the dialog to use.
     */
    public static class ScriptWidgetEditModel extends WidgetEditModel {
        public ScriptWidgetEditModel(Widget widget) {
            super(widget);
        }
    }

}
