/*
 * Drives the template catalog screen. A category tree chooses what to show, background services
 * fetch template lists from the server or run text searches, and a list displays the results.
 * Every fetched list is written into templatesListSource, and the visible list sees it only
 * through a SortedList whose comparator follows the sort menu. A double-click or the download
 * button fetches one template's body, and onGetTemplate turns it into a new local library opened
 * in the editor. Delete and feature act on the selected item, and customizeMainMenu mirrors them
 * into the main Edit menu using the delete button's state.
 */
package com.ixvara.mementofx.controllers;

import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.droidbase.templcat.GetTemplateResult;
import com.ixvara.droidbase.templcat.ListTemplatesResult;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.memento.client.results.MementoResultBase;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.client.DeleteLibraryTemplateService;
import com.ixvara.mementofx.client.MementoAPI;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.search.SearchServiceBase;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;

public class CatalogController extends BorderPane implements Initializable, MainController.IMainControllerChildren, IMainMenuCustomizer {
    public ListView<ListTemplatesResult.TemplatesListItem> templatesList;
    public ToolBar toolbar;
    public TreeView categoryTreeView;
    public ProgressIndicator progress;
    public Label templateDescription;
    public Button downloadButton;
    public MenuButton sortButton;
    public RadioMenuItem sortByTime;
    public RadioMenuItem sortByDownloads;
    public RadioMenuItem sortByName;
    public Button deleteButton;
    public Label templateAddress;
    public Button templateAddressCopy;
    public TextField searchField;
    public HBox searchFieldContainer;
    public ProgressIndicator searchProgress;
    public Separator deleteButtonSeparator;

    /**
     * Long-lived services that are reused through restart(), so a new request replaces any one
     * still running instead of stacking up.
     */
    private LoadTemplatesService loadTemplatesService = new LoadTemplatesService();
    private GetTemplateService getTemplateService = new GetTemplateService();
    /**
     * The item captured when a download starts; onGetTemplate reads it instead of the live
     * selection, which may have changed while the request was running.
     */
    private ListTemplatesResult.TemplatesListItem downloadItem;
    private MainController mainController;
    private SearchTemplatesService searchTemplatesService = new SearchTemplatesService();
    /**
     * Moderator flag; together with the selected category row it decides whether delete and
     * feature are offered.
     */
    private SimpleBooleanProperty moderator = new SimpleBooleanProperty(false);
    private ObjectProperty<Comparator<ListTemplatesResult.TemplatesListItem>> comparator = new SimpleObjectProperty<>();
    /**
     * The only list that code writes to; the ListView shows a sorted view of it built in
     * initialize.
     */
    private ObservableList<ListTemplatesResult.TemplatesListItem> templatesListSource = FXCollections.observableArrayList();
    /**
     * Results of the most recent search, kept so that reselecting the search category can show
     * them again without a new request.
     */
    private List<ListTemplatesResult.TemplatesListItem> lastSearchResult = new ArrayList<>();
    /**
     * Tree node for the search category; onSearchTemplates compares the current selection with it
     * to decide whether to select it or refresh the list directly.
     */
    private TreeItem searchCategoryItem;

    public void initialize(URL location, ResourceBundle resources) {
        categoryTreeView.setRoot(new TreeItem<>(CommonStrings.getString("categories")));
        categoryTreeView.getRoot().setGraphic(new ImageView("/images/toolbar/catalog.png"));
        categoryTreeView.getRoot().setExpanded(true);

        // Every edit of the search field passes the whole current text to the search service.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> searchTemplatesService.search(newValue));
        searchProgress.visibleProperty().bind(searchTemplatesService.stateProperty().isEqualTo(Worker.State.RUNNING));

        // Named categories; CategoryItem.toString turns each key into a localized label for the
        // tree.
        categoryTreeView.getRoot().getChildren().addAll(Arrays.asList(
            new CategoryItem("my"),
            new CategoryItem("features"),
            new CategoryItem("popular"),
            new CategoryItem("latest")
        ).stream().map(v->new TreeItem<>(v)).collect(Collectors.toList()));
        // Numbered categories "0" to "14"; IntStream.range excludes 15.
        categoryTreeView.getRoot().getChildren().addAll(
            IntStream.range(0,15).boxed().map(index->new TreeItem<>(new CategoryItem(String.valueOf(index)))).collect(Collectors.toList())
        );
        searchCategoryItem = new TreeItem<>(new CategoryItem("search"));
        categoryTreeView.getRoot().getChildren().add(searchCategoryItem);

        // Selecting a category either shows stored search results or starts a server load for that
        // category; other tree nodes, such as the root whose value is a plain string, are ignored
        // by the instanceof check.
        categoryTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            TreeItem item = (TreeItem) newValue;
            if ( item != null && item.getValue() instanceof CategoryItem){
                String category = ((CategoryItem)item.getValue()).cat;
                if ("search".equals(category) ){
                    templatesListSource.setAll( lastSearchResult );
                } else {
                    // In the "features" category cells are built with displayFav false; every
                    // other loaded category passes true.
                    templatesList.setCellFactory(param -> new TemplateListCell( !category.equals("features") ));
                    loadTemplatesService.setCategory(category).restart();
                }
            }
        });
        // Selecting row 2 fires the listener above and so starts the first load. The success
        // handlers are attached a few lines later, and they still see that load because a Service
        // reports completion later on the FX thread.
        categoryTreeView.getSelectionModel().select(2);
        progress.visibleProperty().bind(loadTemplatesService.runningProperty());
        // Read once when the screen is initialized; it is not refreshed afterwards.
        moderator.set(MementoAPI.GET.isCatalogModerator());

        // The list is hidden while a category load runs, and the progress indicator takes its
        // place.
        templatesList.visibleProperty().bind(loadTemplatesService.runningProperty().not());
        templatesList.setCellFactory(param -> new TemplateListCell(false));

        loadTemplatesService.setOnSucceeded(this::onLoadTemplates);
        getTemplateService.setOnSucceeded(this::onGetTemplate);
        searchTemplatesService.setOnSucceeded(this::onSearchTemplates);

        // Description and address labels follow the list selection and become null when nothing is
        // selected. A null address counts as empty, so the copy button hides too.
        templateDescription.textProperty().bind(Bindings.createObjectBinding(()-> templatesList.getSelectionModel().getSelectedItem() != null ? templatesList.getSelectionModel().getSelectedItem().getDescription() : null, templatesList.getSelectionModel().selectedItemProperty() ));
        templateAddress.textProperty().bind(Bindings.createStringBinding(()-> templatesList.getSelectionModel().getSelectedItem() != null ? getTemplateURL( templatesList.getSelectionModel().getSelectedItem()) : null, templatesList.getSelectionModel().selectedItemProperty() ));
        templateAddressCopy.visibleProperty().bind(templateAddress.textProperty().isNotEmpty());

        downloadButton.disableProperty().bind(templatesList.getSelectionModel().selectedItemProperty().isNull());

        // Chooses time, then downloads, then title order, depending on which sort item is
        // selected; title is the fallback when neither of the first two is selected.
        comparator.bind(Bindings.createObjectBinding(() ->{
            if ( sortByTime.isSelected() ){
                return byTimeComparator;
            }
            else if ( sortByDownloads.isSelected() )
                return byDownloadComparator;
            else
                return byTitleComparator;
            },
            sortByTime.selectedProperty(), sortByDownloads.selectedProperty(),
            sortByTime.selectedProperty(), categoryTreeView.getSelectionModel().selectedItemProperty()));

        // Sorting happens in the view only. templatesListSource keeps the server order, and a
        // comparator change re-sorts without reloading.
        SortedList<ListTemplatesResult.TemplatesListItem> templates = templatesListSource.sorted();
        templates.comparatorProperty().bind(comparator);
        templatesList.setItems( templates );

        // A double-click on a row acts like the download button, but only if a row is selected.
        templatesList.setOnMouseClicked(event -> {
            if ( event.getClickCount() == 2 ){
                if ( templatesList.getSelectionModel().getSelectedItem() != null ){
                    onDownload(null);
                }
            }
        });

        // Delete is shown when tree row 1 is selected or the user is a moderator. It is disabled
        // with no list selection, and managed is bound to visibility so that a hidden button
        // leaves no gap in the toolbar.
        deleteButton.visibleProperty().bind(Bindings.or( categoryTreeView.getSelectionModel().selectedIndexProperty().isEqualTo(1), moderator ));
        deleteButton.disableProperty().bind(Bindings.or(templatesList.getSelectionModel().selectedItemProperty().isNull(),
                deleteButton.visibleProperty().not()));

        deleteButton.managedProperty().bind(deleteButton.visibleProperty());
    }

    /**
     * Builds the public link from the template id alone, for example id 42 gives ".../t/42".
     */
    private String getTemplateURL(ListTemplatesResult.TemplatesListItem template) {
        return "https://libs.mobi/t/"+template.getId();
    }

    /**
     * Asks for confirmation naming the selected template, then deletes it both from the visible
     * list and on the server.
     */
    public void onDelete(ActionEvent actionEvent) {
        ListTemplatesResult.TemplatesListItem item = templatesList.getSelectionModel().getSelectedItem();

        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("catalog.template.delete.confirmation"), item.getTitle()));

        if ( alert.showAndWait().get() == ButtonType.OK ){
            // The item leaves the local list at once; the server delete runs in its own service
            // with no result handled here.
            templatesListSource.remove( item );
            new DeleteLibraryTemplateService( item.getId() ).start();
        }
    }

    /**
     * Toggles the featured flag of the selected template on the server, sending the opposite of
     * its current value.
     */
    public void onFeature(ActionEvent actionEvent) {
        ListTemplatesResult.TemplatesListItem item = templatesList.getSelectionModel().getSelectedItem();
        Task<MementoResultBase> task = new Task<MementoResultBase>() {
            @Override
            protected MementoResultBase call() throws Exception {
                return MementoAPI.GET.setTemplateFeature(item.getId(), !item.isFeatured());
            }
        };
        // The local flag is flipped only after the call succeeds. Writing the same item back at
        // its index fires a list change so that its cell is rebuilt with the new state.
        task.setOnSucceeded(event -> {
            item.setFeatured( !item.isFeatured() );
            templatesListSource.set(templatesListSource.indexOf(item), item);
        });
        task.run();
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * Adds Delete (Delete key) and Feature (Alt+F) entries that reuse the handlers above. Feature
     * is visible only for moderators and disabled whenever delete is disabled.
     */
    public void customizeMainMenu(Menu editMenu, Menu dataMenu, Menu viewMenu) {
        editMenu.getItems().addAll(
            UIUtils.createMenuItem("delete", new KeyCodeCombination(KeyCode.DELETE), this::onDelete, deleteButton.disableProperty(), deleteButton.visibleProperty()),
            UIUtils.createMenuItem("feature", new KeyCodeCombination(KeyCode.F, KeyCombination.ALT_DOWN), this::onFeature, Bindings.or(deleteButton.disableProperty(), moderator.not()), moderator )
        );
    }

    /**
     * Puts the text currently shown in the address label on the system clipboard.
     */
    public void copyTemplateAddress(ActionEvent actionEvent) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString( templateAddress.getText() );
        clipboard.setContent( content );
    }

    /**
     * Gson target for a template body: "templates" holds the field definitions and "entry_pages"
     * holds a page layout as a JSON string, which may be missing.
     */
    public static class TemplateContainer {
        @SerializedName("templates")
        private List<FieldTemplate> templates = new ArrayList<>();
        @SerializedName("entry_pages")
        private String pages;

        public TemplateContainer() {
        }

        public TemplateContainer(List<FieldTemplate> templates, String pages) {
            this.templates = templates;
            this.pages = pages;
        }
    }

    /**
     * Builds a new local library from the downloaded template and opens it in the editor. It uses
     * the item that was selected when the download started, for the title and icon.
     */
    private void onGetTemplate(WorkerStateEvent workerStateEvent) {
        ListTemplatesResult.TemplatesListItem item = downloadItem;
        TemplateContainer templateContainer = ModelUtils.gson.fromJson(
                getTemplateService.getValue().getTemplateBody(), TemplateContainer.class);

        LocalLibrary library = new LocalLibrary(MyUUIDGenerator.generate(), MementoAPI.GET.getUserName(), item.getIcon());
        library.setTitle( item.getTitle() );
        // A stored page layout is used as it is. Otherwise one default page is built that lists
        // every field number in the order the fields arrive.
        if ( StringUtils.isNotEmpty(templateContainer.pages) ){
            library.getOptions().mEntryPages = templateContainer.pages;
        }
        else {
            EntryPages.EntryPage defPage = EntryPages.createDefaultPage( templateContainer.templates.stream().map(FieldTemplate::getNumber).collect(Collectors.toList()) );
            EntryPages pages = new EntryPages();
            pages.addPage( defPage );
            library.getOptions().mEntryPages = pages.toJsonString();
        }

        // Each field gets a new UUID and is tied to the new library's UUID, so several downloads
        // of the same template produce independent libraries.
        templateContainer.templates.stream().forEach(t -> {
            t.setUuid(MyUUIDGenerator.generate());
            t.setLibUUID(library.getUuid());
            t.setController();
        } );


        MementoApp.app.openEditLibrary(library, templateContainer.templates);
        MementoApp.app.gaEventHit("feature", "get_library_from_catalog", null);
    }

    private void onSearchTemplates(WorkerStateEvent workerStateEvent) {
        // A canceled run is reset and started again, so it runs once more with the query the
        // service now holds.
        if ( searchTemplatesService.isCanceled() ){
            searchTemplatesService.reset();
            searchTemplatesService.start();
        }
        else {
            lastSearchResult.clear();
            lastSearchResult.addAll( searchTemplatesService.getValue().getTemplates() );
            // Selecting the search node fires the tree listener, which copies lastSearchResult
            // into the list. If the node is already selected no event fires, so the list is filled
            // directly.
            if ( !searchCategoryItem.equals( categoryTreeView.getSelectionModel().selectedItemProperty().get() ) ) {
                categoryTreeView.getSelectionModel().select(searchCategoryItem);
            } else {
                templatesListSource.setAll( lastSearchResult );
            }
        }
    }

    /**
     * Replaces the whole list with the loaded category, discarding the previous contents.
     */
    private void onLoadTemplates(WorkerStateEvent workerStateEvent) {
        templatesListSource.setAll( loadTemplatesService.getValue().getTemplates() );
    }

    public void onDownload(ActionEvent actionEvent) {
        // Free accounts are capped: with 3 or more libraries the limit dialog appears instead of a
        // download, while 2 still let it proceed.
        if ( mainController.isFree() && mainController.getMyLibrariesCount() >= 3){
            mainController.showLibraryLimitDialog();
        }
        else {
            // This runs only on a double-click with a selection or from the download button, which
            // is disabled without one, so the selection is expected to be non-null here.
            downloadItem = templatesList.getSelectionModel().getSelectedItem();
            getTemplateService.setId(downloadItem.getId()).restart();
        }
    }

    /**
     * Tree value holding a category key; the tree shows its localized name, for example the key
     * "popular" is shown as the string for "catalog.cat.popular".
     */
    private static class CategoryItem {
        private String cat;
        public CategoryItem(String cat) {
            this.cat = cat;
        }

        @Override
        public String toString() {
            return CommonStrings.getString("catalog.cat."+cat);
        }
    }

    /**
     * Fetches the template list for one category; call it as setCategory(...).restart().
     */
    private static class LoadTemplatesService extends Service<ListTemplatesResult> {
        private String category;

        public LoadTemplatesService setCategory(String category) {
            this.category = category;
            return this;
        }

        @Override
        protected Task<ListTemplatesResult> createTask() {
            return new Task<ListTemplatesResult>() {
                @Override
                protected ListTemplatesResult call() throws Exception {
                    // Runs on a background thread and reads whatever category was last set before
                    // the restart.
                    return MementoAPI.GET.listCatalogTemplates(category);
                }
            };
        }
    }

    /**
     * Fetches one catalog template by id; the result's body is the JSON parsed into
     * TemplateContainer.
     */
    private static class GetTemplateService extends Service<GetTemplateResult> {
        private long id;

        public GetTemplateService setId(long id) {
            this.id = id;
            return this;
        }

        @Override
        protected Task<GetTemplateResult> createTask() {
            return new Task<GetTemplateResult>() {
                @Override
                protected GetTemplateResult call() throws Exception {
                    return MementoAPI.GET.getCatalogTemplate(id);
                }
            };
        }
    }

    /**
     * Search request built on SearchServiceBase, which holds the query text passed in by search().
     */
    private static class SearchTemplatesService extends SearchServiceBase<ListTemplatesResult> {
        @Override
        protected Task<ListTemplatesResult> createTask() {
            return new Task<ListTemplatesResult>() {
                @Override
                protected ListTemplatesResult call() throws Exception {
                    return MementoAPI.GET.searchCatalogTemplates(query);
                }
            };
        }
    }

    /**
     * Each non-empty update loads a fresh copy of the cell FXML and gives its controller the item
     * and displayFav flag; an empty cell just drops its graphic.
     */
    private static class TemplateListCell extends ListCell<ListTemplatesResult.TemplatesListItem> {
        private boolean displayFav;

        public TemplateListCell(boolean displayFav) {
            this.displayFav = displayFav;
        }

        @Override
        protected void updateItem(ListTemplatesResult.TemplatesListItem item, boolean empty) {
            super.updateItem(item, empty);
            if (empty) {
                setGraphic(null);
            }
            else {
                FXMLLoaderHelper<TemplateListCellController> loader = new FXMLLoaderHelper<>("/views/template_list_cell.fxml");
                loader.getController().init( item, displayFav );
                setGraphic(loader.getLayout());
            }
        }
    }

    /**
     * Newest first: the natural order of create times is negated.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byTimeComparator = (o1, o2) -> -o1.getCreateTime().compareTo(o2.getCreateTime());
    /**
     * Most downloaded first, by subtracting the use counts in reverse order.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byDownloadComparator = (o1, o2) -> (int) (o2.getUsed() - o1.getUsed());
    /**
     * Alphabetical by title using a collator rather than plain string comparison.
     */
    private static Comparator<ListTemplatesResult.TemplatesListItem> byTitleComparator = (o1, o2) -> TextUtils.compareWithCollator(o1.getTitle(), o2.getTitle());
}
