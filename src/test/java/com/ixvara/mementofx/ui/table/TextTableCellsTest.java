/*
 * Checks that pressing Enter in a MultiLineTextTableCell commits the text as it stands. The test
 * builds a one-row editable table of String arrays and gives its single column that cell. It
 * records each edit commit, starts editing, places the caret mid-text and fires an Enter key press
 * at the cell's TextArea. Exactly one commit holding the unchanged text must result.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.MementoTestSupport;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TextTableCellsTest {
    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    /** Enter in a multi-line cell commits the text as it is, wherever the caret stands. */
    @Test
    void enterInsideTheTextCommitsItUnchanged() throws Throwable {
        List<String> committed = new ArrayList<>();
        MementoTestSupport.onFx(() -> {
            TableView<String[]> table = new TableView<>();
            table.setEditable(true);
            // One row whose only value, "abcdef", is the first array element that the cell value
            // factory shows.
            table.getItems().add(new String[]{"abcdef"});
            TableColumn<String[], String> column = new TableColumn<>("Text");
            column.setCellValueFactory(row -> new SimpleStringProperty(row.getValue()[0]));
            column.setCellFactory(c -> new MultiLineTextTableCell<>());
            // Every commit appends its new value, so the final assert also fails on a second
            // commit or on none.
            column.setOnEditCommit(e -> committed.add(e.getNewValue()));
            table.getColumns().add(column);
            Stage stage = new Stage();
            stage.setScene(new Scene(table, 400, 300));
            stage.show();
            table.layout();
            // Starts editing row 0, which puts the cell's TextArea into the scene for the lookup
            // below.
            table.edit(0, column);
            TextArea area = (TextArea) table.lookup(".text-area");
            // Caret at 3 sits between "abc" and "def", so a commit holding a line break or a split
            // text would differ from "abcdef".
            area.positionCaret(3);
            // A KEY_PRESSED event for ENTER with empty character and text and no shift, control,
            // alt or meta modifier.
            Event.fireEvent(area, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            stage.close();
        });
        assertEquals(List.of("abcdef"), committed);
    }
}
