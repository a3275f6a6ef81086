/*
 * Lets the user pick an icon either from bundled packs or from an online image search, and passes
 * the chosen IconImage to the listener given to init. Each pack gets a tab with a grid built from
 * the file names listed in the pack's files.index resource. Online results arrive in pages: each
 * page is added to one grid, and while more results remain, the last grid item is a placeholder
 * with code ">>" that IconGridCell draws as a load more button. init must be called before any
 * search, because it creates the search service and sets the icon size that every grid uses.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.icons.AbstractSearchableImagesProvider;
import com.ixvara.mementofx.icons.ImagesResult;
import com.ixvara.mementofx.icons.LibraryIconsImagesProvider;
import com.ixvara.mementofx.search.SearchServiceBase;
import com.ixvara.resources.CommonStrings;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.controlsfx.control.GridView;
import org.controlsfx.control.cell.ImageGridCell;

public class SelectIconDialogController extends BorderPane {
    private int iconSize;
    private Consumer<IconImage> selectIconListener;
    public TabPane localsIconsTabPane;
    public ProgressIndicator searchIconProgress;
    public TextField onlineSearchQuery;
    public Label noImagesFound;
    public BorderPane onlineIconsPane;
    public GridView<Image> onlineIconsGridView;
    private SearchOnlineImageService searchOnlineImageService;

    /**
     * Wires the online search service, its result handler and progress indicator, then builds one
     * tab per pack.
     */
    public void init(String[] packs, int iconSize, Consumer<IconImage> selectIconListener) {
        this.selectIconListener = selectIconListener;
        searchOnlineImageService = new SearchOnlineImageService(new LibraryIconsImagesProvider(packs));
        searchOnlineImageService.setOnSucceeded(this::onOnlineSearchResult);
        searchIconProgress.visibleProperty().bind(searchOnlineImageService.runningProperty());

        // Build packs icons grids
        this.iconSize = iconSize;
        // iconSize must be assigned just above, because optionGridView and createIconsGrid read it
        // to size cells.
        optionGridView(onlineIconsGridView);
        for (String pack : packs) {
            // Tab titles come from string resources keyed "icons.pack." plus the pack name.
            localsIconsTabPane.getTabs().add(new Tab(CommonStrings.getString("icons.pack." + pack), createIconsGrid(pack)));
        }
    }

    private void onOnlineSearchResult(WorkerStateEvent workerStateEvent) {
        // When the service reports it was canceled, it is reset and started again with its current
        // query and offset instead of showing results.
        if (searchOnlineImageService.isCanceled()) {
            searchOnlineImageService.reset();
            searchOnlineImageService.start();
        } else {
            //icons
            List<IconImage> images =
                    searchOnlineImageService.getValue().getImages().stream().map(img ->
                            new IconImage(img.preview, "url:" + img.download, true)).collect(Collectors.toList());
            int total = searchOnlineImageService.getValue().getTotal();
            System.out.println("have " + onlineIconsGridView.getItems().size() + " load " + images.size() + " total " + total);
            // A non-empty grid already ends with the ">>" placeholder, so the new page is inserted
            // just before it.
            if (onlineIconsGridView.getItems().size() > 0) {
                onlineIconsGridView.getItems().addAll(onlineIconsGridView.getItems().size() - 1, images);
                // The placeholder goes once the item count passes the total or a page comes back
                // empty; with 20 images plus placeholder (21) and total 45, a page of 20 gives 41
                // and keeps it, and the next page of 5 gives 46, which exceeds 45 and removes it.
                if (total < onlineIconsGridView.getItems().size() || images.isEmpty()) {
                    onlineIconsGridView.getItems().remove(onlineIconsGridView.getItems().size() - 1);
                }
            } else if (images.size() > 0) {
                onlineIconsGridView.getItems().addAll(images);
                // A first page is shown as is, and the placeholder is added only if fewer than
                // total were loaded, e.g. 20 of 45 gives 21 items.
                if (onlineIconsGridView.getItems().size() < total) {
                    onlineIconsGridView.getItems().add(new IconImage("/images/controls/empty-image.png", ">>"));
                }
            }
            // The "no images" label shows only when the grid is still empty after handling the
            // result.
            noImagesFound.setVisible(onlineIconsGridView.getItems().isEmpty());
        }
    }

    /**
     * Any exception from the factory, checked or not, is rethrown wrapped in a RuntimeException.
     */
    private GridView<Image> createIconsGrid(Callable<GridView<Image>> gridViewFactoryCallable) {
        GridView<Image> gridView;
        try {
            gridView = gridViewFactoryCallable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        optionGridView(gridView);
        gridView.getStyleClass().add("icons-grid-pane");
        return gridView;
    }

    private void optionGridView(GridView<Image> gridView) {
        // Used for pack grids and the online grid alike, so every cell is an iconSize square that
        // reports clicks.
        gridView.setCellFactory(param -> new IconGridCell());
        gridView.setCellHeight(iconSize);
        gridView.setCellWidth(iconSize);
    }

    private class IconGridCell extends ImageGridCell {
        @Override
        protected void updateItem(Image item, boolean empty) {
            // The placeholder is found by its ">>" code; the cast means every grid item must be an
            // IconImage.
            if (item != null && ">>".equals(((IconImage) item).getCode())) {
                setGraphic(createLoadMoreButton());
            } else {
                super.updateItem(item, empty);
                if (!empty) {
                    // Click handlers are attached only to non-empty cells and pass that cell's
                    // image to the listener.
                    setOnMouseClicked(event -> selectIconListener.accept((IconImage) item));
                }
            }
        }
    }

    private GridView<Image> createIconsGrid(String pack) {
        return createIconsGrid(() ->
                        new GridView<Image>(FXCollections.observableArrayList(listFilesByPack(pack).stream()
                                .map(f -> new IconImage("/images/libs_icons/" + pack + "/" + f, pack + ":" + f))
                                .collect(Collectors.toList())))
        );
    }

    private Node createLoadMoreButton() {
        Button button = new Button(">>");
        button.setOnAction(this::onOnlineSearchNext);
        return button;
    }

    /**
     * An Image that also carries a code naming where it came from; the listener reads that code to
     * know what was picked.
     */
    public static class IconImage extends Image {
        private String code;

        public IconImage(String url, String code) {
            super(url);
            this.code = code;
        }

        public IconImage(String url, String code, boolean backgroundLoading) {
            super(url, backgroundLoading);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private List<String> listFilesByPack(String pack) {
        try {
            // files.index is read as UTF-8 with one icon file name per line; a read failure
            // becomes a RuntimeException.
            return IOUtils.readLines(getClass().getResourceAsStream("/images/libs_icons/" + pack + "/files.index"), Charsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new search clears the grid, so the first result is handled by the empty-grid branch,
     * starting from offset 0.
     */
    public void onOnlineSearch(ActionEvent actionEvent) {
        noImagesFound.setVisible(false);
        onlineIconsGridView.getItems().clear();
        searchOnlineImageService.setOffset(0).search(onlineSearchQuery.getText());
    }

    public void onOnlineSearchNext(ActionEvent actionEvent) {
        // The offset is the item count minus one, leaving out the ">>" placeholder, which is
        // present whenever this button can be clicked.
        searchOnlineImageService.setOffset(onlineIconsGridView.getItems().size() - 1).search(onlineSearchQuery.getText());
    }

    private class SearchOnlineImageService extends SearchServiceBase<ImagesResult> {
        private AbstractSearchableImagesProvider imagesProvider;
        /**
         * The offset is held in a property and read inside the task, so the value set just before
         * search is the one used for the request.
         */
        private IntegerProperty offset = new SimpleIntegerProperty(0);

        public SearchOnlineImageService(AbstractSearchableImagesProvider imagesProvider) {
            this.imagesProvider = imagesProvider;
        }

        public SearchOnlineImageService setOffset(int offset) {
            this.offset.set(offset);
            return this;
        }

        @Override
        protected Task<ImagesResult> createTask() {
            return new Task<ImagesResult>() {
                @Override
                protected ImagesResult call() throws Exception {
                    // query is the text handed to search through the base service.
                    return imagesProvider.search(query, offset.get());
                }
            };
        }
    }
}
