/*
 * Shows JavaScript libraries for a script in a tree of repositories whose children are checkbox
 * items, and reports the ids of the checked ones through getSelectedLibraries. The library ids
 * given to init are checked where a repository already holds them; the rest are added, checked,
 * under the second repository node. Three background services load the saved repositories, add a
 * GitHub repository and add a file by URL, and each add runs from its own pop-over. GitHub
 * repository paths are stored as one comma-joined option, "scripts_repositories", which is read
 * again and saved on every add or delete.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.FilenameUtils;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.script.repos.AddGitHubRepositoryService;
import com.ixvara.mementofx.script.repos.AddJSFileByURLService;
import com.ixvara.mementofx.script.repos.LoadRepositoriesService;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.concurrent.Service;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PopOver;

/**
 * Select JavaScript libraries for script
 */
public class SelectJSLibrariesController extends HBox {
    public TreeView<ITitledObject> libTree;
    public ProgressIndicator progress;
    public MenuButton addButton;
    public Button deleteRepoButton;

    private LoadRepositoriesService loadRepoContentService = new LoadRepositoriesService();
    private AddGitHubRepositoryService addRepoService = new AddGitHubRepositoryService();
    private AddJSFileByURLService addURLService = new AddJSFileByURLService();
    private List<String> libraries;
    private PopOver addRepoPopup;
    private PopOver addURLPopup;

    /**
     * libraries is the list of ids the script already uses; it is read once the repositories
     * finish loading.
     */
    public void init(List<String> libraries) {
        this.libraries = libraries;
        progress.visibleProperty().bind(loadRepoContentService.runningProperty());
        // The root item holds no value; each repository becomes one of its children.
        libTree.setRoot(new TreeItem<>());
        libTree.setCellFactory(param -> new JSLibrariesTreeCell());
        loadRepoContentService.setRepositoriesPaths(getSavedRepositories());
        loadRepoContentService.start();
        // JavaFX Service events are delivered on the application thread, so when init runs on that
        // thread the handler is attached before success can be reported.
        loadRepoContentService.setOnSucceeded(this::onLoadRepositories);

        addRepoService.setOnSucceeded(this::onAddRepoSucceeded);
        // restart rather than start lets the same service run again for each new URL entered in
        // the pop-over.
        addRepoPopup = createAddPopOver(CommonStrings.getString("script.js_libraries.repo.label"), url -> {
            addRepoService.setUrl(url);
            addRepoService.restart();
        }, addRepoService);

        addURLService.setOnSucceeded(this::onAddURLSucceeded);
        addURLPopup = createAddPopOver(CommonStrings.getString("script.js_libraries.url.label"), url -> {
            addURLService.setUrl(url);
            addURLService.restart();
        }, addURLService);
        // Delete is enabled only when the selected item is a GitHub repository; the binding is
        // recomputed whenever the selected items change.
        deleteRepoButton.disableProperty().bind(
                Bindings.createBooleanBinding(
                        () -> {
                            TreeItem<ITitledObject> item = libTree.getSelectionModel().getSelectedItem();
                            return item != null
                                    && item.getValue() instanceof LoadRepositoriesService.Repository
                                    && ((LoadRepositoriesService.Repository) item.getValue()).isGithub();
                        },
                        libTree.getSelectionModel().getSelectedItems()).not());
    }

    /**
     * Loads the pop-over layout and gives its controller the title, the OK callback and the
     * service it belongs to.
     */
    private PopOver createAddPopOver(String title, Consumer<String> okCallback, Service service) {
        FXMLLoaderHelper<AddURLPopOverController> loader = new FXMLLoaderHelper<>("/views/add_url_pop_over.fxml");
        loader.getController().init(title, okCallback, service);
        PopOver popup = new PopOver(loader.getLayout());
        // Any earlier error text is cleared each time the pop-over opens.
        popup.setOnShowing(event -> loader.getController().setError(""));
        popup.setTitle(title);
        popup.setArrowLocation(PopOver.ArrowLocation.TOP_LEFT);
        return popup;
    }

    private Set<String> getSavedRepositories() {
        // A missing or empty option gives an empty set; otherwise the stored string is split on
        // commas, so "a,b,a" becomes {a, b}.
        String repositories = Database.DB.mainOptionsString().get("scripts_repositories");
        if (StringUtils.isEmpty(repositories)) {
            return new HashSet<>();
        } else {
            return Arrays.stream(repositories.split(",")).collect(Collectors.toSet());
        }
    }

    private void onLoadRepositories(WorkerStateEvent event) {
        Map<LoadRepositoriesService.Repository, List<LoadRepositoriesService.JavaScriptLibrary>> repositories = loadRepoContentService.getValue();
        // The tree is rebuilt from scratch on each load result.
        libTree.getRoot().getChildren().clear();
        //root repositories
        repositories.entrySet().forEach(e -> {
            TreeItem repoTreeItem = addRepoTreeItem(e.getKey(), e.getValue());
            // Repositories other than GitHub are expanded; GitHub ones are expanded when
            // checkJavaScriptLibrary below finds one of their libraries.
            repoTreeItem.setExpanded(!e.getKey().isGithub() || repoTreeItem.getChildren().stream().filter(t -> ((CheckBoxTreeItem<LoadRepositoriesService.JavaScriptLibrary>) t).isSelected()).count() > 0);
        });

        // URL root
        for (String url : libraries) {
            // An id not found in any repository is added, already checked, under the URL node.
            if (!checkJavaScriptLibrary(url)) {
                getURLTreeItemRoot().getChildren().add(new CheckBoxTreeItem(new LoadRepositoriesService.JavaScriptLibrary(url, url), null, true));
            }
        }
    }

    /**
     * Matching items are checked and their repository expanded as the stream reaches them, at
     * least up to the first match; the result tells whether any library's id equals the given one.
     */
    private boolean checkJavaScriptLibrary(String id) {
        return libTree.getRoot().getChildren().stream()
                .flatMap(r -> r.getChildren().stream())
                .map(js -> (CheckBoxTreeItem) js)
                .filter(js -> ((LoadRepositoriesService.JavaScriptLibrary) js.getValue()).getId().equals(id))
                .peek(js -> js.setSelected(true))
                .peek(js -> js.getParent().setExpanded(true))
                .findFirst().isPresent();
    }

    /**
     * Adds the repository to the root straight away, with every library as an unchecked checkbox
     * child.
     */
    private TreeItem addRepoTreeItem(LoadRepositoriesService.Repository repo, List<LoadRepositoriesService.JavaScriptLibrary> libs) {
        TreeItem repoTreeItem = new TreeItem<>(repo, new ImageView("/images/toolbar/Folder-16.png"));
        libTree.getRoot().getChildren().add(repoTreeItem);
        libs.forEach(l -> repoTreeItem.getChildren().add(new CheckBoxTreeItem(l, null, false)));
        return repoTreeItem;
    }

    /**
     * Walks exactly two levels, root children and then their children, and casts each child to a
     * checkbox item; ids come back in tree order.
     */
    public List<String> getSelectedLibraries() {
        List<String> result = new ArrayList<>();
        for (TreeItem repoItem : libTree.getRoot().getChildren()) {
            for (Object obj : repoItem.getChildren()) {
                CheckBoxTreeItem<LoadRepositoriesService.JavaScriptLibrary> libItem = (CheckBoxTreeItem<LoadRepositoriesService.JavaScriptLibrary>) obj;
                if (libItem.isSelected()) {
                    result.add(libItem.getValue().getId());
                }
            }
        }
        return result;
    }

    private static class JSLibrariesTreeCell extends CheckBoxTreeCell<ITitledObject> {
        public JSLibrariesTreeCell() {
            // Under a GitHub repository only the file name of the title is shown; anywhere else
            // the full title is used.
            setConverter(TextUtils.creteStringConverter(o -> {
                TreeItem<ITitledObject> parent = o.getParent();

                if (parent != null && parent.getValue() instanceof LoadRepositoriesService.Repository) {
                    return ((LoadRepositoriesService.Repository) parent.getValue()).isGithub() ?
                            FilenameUtils.getName(o.getValue().getTitle()) : o.getValue().getTitle();
                } else {
                    return o.getValue().getTitle();
                }
            }));
        }

        @Override
        public void updateItem(ITitledObject item, boolean empty) {
            super.updateItem(item, empty);
            // Repository rows replace the cell graphic set by the checkbox cell with the
            // repository's own icon.
            if (item instanceof LoadRepositoriesService.Repository) {
                setGraphic(new ImageView(((LoadRepositoriesService.Repository) item).getIcon()));
            }
        }
    }

    public void onAddURL(ActionEvent actionEvent) {
        addURLPopup.show(addButton);
    }

    private void onAddURLSucceeded(WorkerStateEvent workerStateEvent) {
        addURLPopup.hide();
        // The value returned by the service is used as both the id and the title of the new
        // checked item.
        CheckBoxTreeItem libTreeItem = new CheckBoxTreeItem(new LoadRepositoriesService.JavaScriptLibrary(addURLService.getValue(), addURLService.getValue()), null, true);
        getURLTreeItemRoot().getChildren().add(libTreeItem);
    }

    private TreeItem<ITitledObject> getURLTreeItemRoot() {
        // This relies on the URL repository being the second child of the root.
        return libTree.getRoot().getChildren().get(1);
    }

    public void onAddRepo(ActionEvent actionEvent) {
        addRepoPopup.show(addButton);
    }

    private void onAddRepoSucceeded(WorkerStateEvent event) {
        addRepoPopup.hide();
        // The new repository is shown expanded, and its path is then added to the stored set.
        addRepoTreeItem(addRepoService.getValue().getKey(), (List) addRepoService.getValue().getValue()).setExpanded(true);

        // The stored set is read again before adding, so the saved option stays the one source of
        // repository paths.
        Set<String> repos = getSavedRepositories();
        repos.add(addRepoService.getValue().getKey().getPath());
        saveRepositories(repos);
    }

    public void onDeleteButton(ActionEvent actionEvent) {
        TreeItem<ITitledObject> repoTreeItem = libTree.getSelectionModel().getSelectedItem();
        Alert alert = UIUtils.createDeleteConfirmationDialog();
        alert.setContentText(String.format(CommonStrings.getString("repository.delete_confirmation"), repoTreeItem.getValue().getTitle()));
        // Nothing is removed unless the user confirms with OK.
        if (alert.showAndWait().get() == ButtonType.OK) {
            repoTreeItem.getParent().getChildren().remove(repoTreeItem);
            // Clearing the selection disables the delete button again through its binding.
            libTree.getSelectionModel().select(null);

            Set<String> repos = getSavedRepositories();
            // The cast holds because the delete button is enabled only when a Repository item is
            // selected.
            repos.remove(((LoadRepositoriesService.Repository) repoTreeItem.getValue()).getPath());
            saveRepositories(repos);
        }
    }

    private void saveRepositories(Set<String> repos) {
        // The set is written back comma-joined, the form getSavedRepositories splits, and
        // committed so it persists.
        Database.DB.mainOptionsString().put("scripts_repositories", CommonUtils.join(",", repos));
        Database.DB.commit();
    }
}
