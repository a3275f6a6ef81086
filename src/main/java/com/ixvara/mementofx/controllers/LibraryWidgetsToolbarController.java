/*
 * Fills a menu button with one item per WidgetType. Choosing an item builds a Widget of that type
 * for the current library, places it after the existing widgets and opens EditWidgetDialog. The
 * callback runs only when the dialog returns a result. setLibrary must be called before any item
 * is chosen.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.dialogs.EditWidgetDialog;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.mementofx.widgets.WidgetType;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ToolBar;

public class LibraryWidgetsToolbarController extends ToolBar implements Initializable {
    public MenuButton createWidgetMenuButton;

    private LocalLibrary library;
    private Runnable onCreateCallback;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		WidgetType.list().stream().map(t-> UIUtils.createMenuItem(t.getTitleCode(), null, h->onCreateWidget(t))).forEach(m-> createWidgetMenuButton.getItems().add(m));
	}

	public void setLibrary(LocalLibrary library, Runnable onCreateCallback) {
		this.library = library;
		this.onCreateCallback = onCreateCallback;
	}

	private void onCreateWidget(WidgetType t) {
		Widget widget = new Widget();
		widget.setType(t);
		widget.setLibraryUUID(library.getUuid());
		// The new order is the highest existing order plus one, or 1 for a library with no
		// widgets; orders 1 and 3 give 4.
		widget.setOrder(Database.DB.widgets(library.getUuid()).values().stream().map(Widget::getOrder).max(Integer::compare).orElse(0) + 1);
		new EditWidgetDialog(widget).showAndWait().ifPresent(b-> onCreateCallback.run());
	}
}
