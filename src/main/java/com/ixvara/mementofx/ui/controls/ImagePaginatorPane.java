/*
 * Pages through a list of nodes using a Pagination control that is built when the first node
 * arrives and dropped when the page count reaches zero. Callers edit the list from
 * getPageNodesList; the list listener manages the control, and its page count is bound to the list
 * size so each node is one page.
 */
package com.ixvara.mementofx.ui.controls;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Pagination;
import javafx.scene.layout.VBox;

public class ImagePaginatorPane extends VBox {
    private Pagination pagination;
    private ObservableList<Node> nodesList = FXCollections.observableArrayList();

    public ImagePaginatorPane() {
        nodesList.addListener((ListChangeListener<Object>) c -> {
            if (nodesList.size() > 0 && pagination == null) {
                createPagination();
            } else if (c.next() && c.wasAdded()) {
                // After an addition the view jumps to the last page, which is where a node
                // appended at the end lands.
                pagination.setCurrentPageIndex(pagination.getPageCount() - 1);
            }
            if (pagination.getPageCount() == 0) {
                getChildren().remove(pagination);
                pagination = null;
            }

        });
    }

    private Pagination createPagination() {
        pagination = new Pagination(nodesList.size());
        pagination.getStyleClass().add("image-pagination");
        pagination.setPageFactory(this::createPage);
        pagination.pageCountProperty().bind(Bindings.size(nodesList));
        getChildren().setAll(pagination);
        return pagination;
    }

    private Node createPage(Integer index) {
        return nodesList.isEmpty() ? null : nodesList.get(index);
    }

    public ObservableList<Node> getPageNodesList() {
        return nodesList;
    }
}
