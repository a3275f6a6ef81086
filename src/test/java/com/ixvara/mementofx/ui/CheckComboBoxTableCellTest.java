/*
 * Checks that a CheckComboBoxTableCell, which a TableView reuses across rows, shows the checks of
 * the row it is editing. A one-column table of list properties is shown in a real Stage. The first
 * row's cell is put into edit mode, and the CheckComboBox in its graphic is read. An edit commit
 * writes the checked items back into the row's property.
 */
package com.ixvara.mementofx.ui;

import com.ixvara.mementofx.MementoTestSupport;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CheckComboBoxTableCellTest {
    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /** The box of an edited cell shows the checks of the row being edited: its committed ones, and no other row's. */
    @Test
    void editedCellShowsItsRowsChecks() throws Throwable {
        MementoTestSupport.onFx(() -> {
            TableView<ObjectProperty<ObservableList<String>>> table = new TableView<>();
            table.setEditable(true);
            table.getItems().addAll(row("a"), row("c"));
            TableColumn<ObjectProperty<ObservableList<String>>, ObservableList<String>> column = new TableColumn<>("Tags");
            // Each row is itself the observable value of its cell.
            column.setCellValueFactory(row -> row.getValue());
            // Every cell offers the choices a, b and c, and gets null as its first constructor
            // argument.
            column.setCellFactory(c -> new CheckComboBoxTableCell<>(null, FXCollections.observableArrayList("a", "b", "c")));
            // A commit copies the new checks into a fresh list and stores it in the row's
            // property.
            column.setOnEditCommit(e -> e.getRowValue().set(FXCollections.observableArrayList(e.getNewValue())));
            table.getColumns().add(column);
            Stage stage = new Stage();
            stage.setScene(new Scene(table, 400, 300));
            // The stage is shown and laid out so the table creates its cells before edit is
            // called.
            stage.show();
            table.layout();

            CheckComboBox<String> box = edit(table, column);
            box.getCheckModel().check("b");
            // Firing ON_HIDDEN closes the box the way a user would, after which editing the row
            // again must show a and b as committed.
            Event.fireEvent(box, new Event(ComboBox.ON_HIDDEN));
            assertEquals(List.of("a", "b"), edit(table, column).getCheckModel().getCheckedItems());

            // The first row goes, so its cell now holds the other row.
            table.edit(-1, null);
            // Editing was cancelled just before, so no cell is editing when the first row is
            // removed.
            table.getItems().remove(0);
            table.layout();
            assertEquals(List.of("c"), edit(table, column).getCheckModel().getCheckedItems());
            stage.close();
        });
    }

    /**
     * Each row starts with one checked value in a list property of its own.
     */
    private static ObjectProperty<ObservableList<String>> row(String checked) {
        return new SimpleObjectProperty<>(FXCollections.observableArrayList(checked));
    }

    /** Starts editing the first row and returns the box its cell shows. */
    @SuppressWarnings("unchecked")
    private static CheckComboBox<String> edit(TableView<?> table, TableColumn<?, ?> column) {
        // The raw cast lets a column of any type be passed to edit. The editing cell is then found
        // among the table's .table-cell nodes, and its graphic is the box.
        table.edit(0, (TableColumn) column);
        return (CheckComboBox<String>) table.lookupAll(".table-cell").stream()
                .map(n -> (TableCell<?, ?>) n).filter(TableCell::isEditing).findFirst().orElseThrow().getGraphic();
    }
}
