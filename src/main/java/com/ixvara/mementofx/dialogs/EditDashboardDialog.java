/*
 * Edits a dashboard's title and column count in a two-row grid, each row a label beside its
 * control. Both controls start from the dashboard's current values. On OK the converter passes the
 * new title and the selected column count to dashboard.set and returns what it gives back. Cancel
 * or closing the window returns null. The column choices are fixed at 2 to 10.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class EditDashboardDialog extends Dialog<Dashboard> {

    private final GridPane grid;
    private final TextField textField;
    private final ComboBox<Integer> columnsBox;

    public EditDashboardDialog(Dashboard dashboard) {
        final DialogPane dialogPane = getDialogPane();

        textField = new TextField(dashboard.getTitle());
        textField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(textField, Priority.ALWAYS);
        GridPane.setFillWidth(textField, true);

        // IntStream.range excludes its end, so the choices are 2, 3, ..., 10, nine values in all.
        columnsBox = new ComboBox<>(FXCollections.observableArrayList(IntStream.range(2, 11).boxed().collect(Collectors.toList())));
        // String::valueOf shows each Integer as its plain number, so 4 appears as "4".
        columnsBox.setConverter(TextUtils.creteStringConverter(String::valueOf));
        // select by value, not by index
        columnsBox.getSelectionModel().select(Integer.valueOf(dashboard.getColumns()));
        GridPane.setHgrow(columnsBox, Priority.ALWAYS);
        GridPane.setFillWidth(columnsBox, true);

        grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(5);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.add(new Label(CommonStrings.getString("dashboard.name")), 0, 0);
        grid.add(textField, 1, 0);

        grid.add(new Label(CommonStrings.getString("dashboard.columns")), 0, 1);
        grid.add(columnsBox, 1, 1);

        getDialogPane().setContent(grid);

        setTitle(CommonStrings.getString("dashboard"));
        // Reusing the text-input-dialog style class gives this pane the same look as JavaFX's
        // TextInputDialog.
        dialogPane.getStyleClass().add("text-input-dialog");
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        setResultConverter((dialogButton) -> {
            // A null button, which happens when the dialog is closed without pressing one, maps to
            // null data and is treated like Cancel.
            ButtonBar.ButtonData data = dialogButton == null ? null : dialogButton.getButtonData();
            return data == ButtonBar.ButtonData.OK_DONE ? dashboard.set(textField.getText(), columnsBox.getSelectionModel().getSelectedItem()) : null;
        });
    }

}
