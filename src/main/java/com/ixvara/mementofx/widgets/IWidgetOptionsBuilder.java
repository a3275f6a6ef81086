/*
 * Declares the editor side of a widget kind: it supplies the main options tab and its title,
 * adjusts the shared view property sheet, creates an edit model from a widget, and writes the
 * edited values back in save.
 */
package com.ixvara.mementofx.widgets;

import com.ixvara.mementofx.controllers.EditWidgetDialogController;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.ui.SimplePropertySheet;

import javafx.scene.Node;
import javafx.scene.control.Tab;

public interface IWidgetOptionsBuilder {
    String getMainOptionsTabTitle();
    Node createWidgetMainOptionsNode(Widget widget,  EditWidgetDialogController.WidgetEditModel model);
    void customizeViewProperties(SimplePropertySheet viewContentPropSheet, EditWidgetDialogController.WidgetEditModel widgetEditModel);

    EditWidgetDialogController.WidgetEditModel createWidgetEditModel(Widget widget);
    void save(Widget widget, Tab mainTab, EditWidgetDialogController.WidgetEditModel model);
}
