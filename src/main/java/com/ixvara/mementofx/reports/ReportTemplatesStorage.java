/*
 * Persists a library's report templates as one JSON array in a per-library file and offers lookups
 * over it. Each load reads and parses the whole file, so loadById, loadRefs and isEquals see what
 * is on disk. Favorites are served from a shared cache keyed by library UUID. save writes the
 * file, refreshes that cache entry and posts a ChangeReportsEvent. optionMenuButtons uses the
 * cached favorites to set up the print controls.
 */
package com.ixvara.mementofx.reports;

import com.google.api.client.util.Base64;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.ReportsDialog;
import com.ixvara.mementofx.events.ChangeReportsEvent;
import com.ixvara.mementofx.utils.SystemUtils;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public class ReportTemplatesStorage {

    /**
     * Nothing here expires an entry; save refreshes it after writing. Each cached value keeps only
     * the templates marked favorite.
     */
    static LoadingCache<String, List<ReportTemplateBase>> favoritesCache = CacheBuilder.newBuilder()
            .build(
                    new CacheLoader<String, List<ReportTemplateBase>>() {
                        @Override
                        public List<ReportTemplateBase> load(String uuid) throws Exception {
                            return new ReportTemplatesStorage(uuid).load().stream().filter(ReportTemplateBase::isFavorites).collect(Collectors.toList());
                        }
                    });

    private static final Logger log = Logger.getLogger(ReportTemplatesStorage.class.getName());
    private String libraryUUID;

    public ReportTemplatesStorage(String libraryUUID) {
        this.libraryUUID = libraryUUID;
    }

    public void save(List<ReportTemplateBase> templates) {
        try {
            // Templates are serialized in list order, which is the order load returns and isEquals
            // compares.
            String jsonStr = new JSONArray(templates.stream().map(ReportTemplateBase::toJson).collect(Collectors.toList())).toString();

            File reportDir = getReportRootDir();
            if(!reportDir.exists()){
                reportDir.mkdirs();
            }
            File reportsFile = getReportsFile(reportDir);
            FileUtils.write(reportsFile, jsonStr);
            // Refreshing after the write makes the cache reload favorites from the new file. An
            // IOException skips both this refresh and the event.
            favoritesCache.refresh(libraryUUID);
            MementoApp.postEvent(new ChangeReportsEvent(libraryUUID));
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't save report templates", e);
        }
    }

    public List<ReportTemplateBase> load() {
        File file = getReportsFile(getReportRootDir());
        // No file yet means no templates, returned as an immutable empty list.
        if(!file.exists()){
            return Collections.emptyList();
        }

        try {
            JSONArray jsonArray = new JSONArray(FileUtils.readFileToString(file));
            List<ReportTemplateBase> templates = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // A template that fails to rebuild, for example one with an unknown type, is
                // logged and skipped so the rest still load.
                try {
                    templates.add(ReportTemplateBase.fromJson(jsonArray.getJSONObject(i)));
                } catch (Exception e) {
                    log.log(Level.WARNING, "Can't create report template instance", e);
                }
            }
            return templates;
        } catch (IOException e) {
            log.log(Level.WARNING, "Can't load report templates", e);
        }

        return Collections.emptyList();
    }

    public File getReportsFile(){
        return getReportsFile(getReportRootDir());
    }

    public ReportTemplateBase loadById(String id) {
        // Returns null when no template has the id.
        return load().stream().filter(t -> id.equals(t.getId())).findFirst().orElse(null);
    }

    @NotNull
    public File getReportsFile(File reportDir) {
        return new File(reportDir, "reports.json");
    }

    @NotNull
    public File getReportRootDir() {
        // The library UUID is URL-safe Base64 encoded, so the folder name holds only letters,
        // digits, '-' and '_'. Files therefore live at <app dir>/reports/<encoded
        // uuid>/reports.json.
        return new File(SystemUtils.getAppDir() + "/reports/" + Base64.encodeBase64URLSafeString(libraryUUID.getBytes()));
    }

    public static List<ReportTemplateBase> listFavoriteReports(String libraryUUID){
        return favoritesCache.getUnchecked(libraryUUID);
    }

    public static void optionMenuButtons(LocalLibrary library, List<Entry> entries, Button printButton, MenuButton printMenuButton) {
        List<ReportTemplateBase> favReports = listFavoriteReports(library.getUuid());
        // With favorites, the plain button is hidden and the menu is rebuilt from scratch: one
        // item per favorite, then a separator and an edit item. Clearing first keeps repeated
        // calls from piling up items.
        if(favReports.size() > 0) {
            printButton.setVisible(false);

            printMenuButton.getItems().clear();
            favReports.forEach(t -> {
                MenuItem menuItem = new MenuItem(t.getTitle());
                menuItem.setOnAction(event -> ReportGenerator.generateReport(library, t, entries));
                printMenuButton.getItems().add(menuItem);
            });

            printMenuButton.getItems().add(new SeparatorMenuItem());
            MenuItem editReportMenuItem = new MenuItem(CommonStrings.getString("report.edit"));
            editReportMenuItem.setOnAction(event -> new ReportsDialog(library, entries).showAndWait());
            printMenuButton.getItems().add(editReportMenuItem);
        } else {
            // Without favorites, the plain button opens the reports dialog directly.
            printButton.setVisible(true);
            printButton.setOnAction(event -> new ReportsDialog(library, entries).showAndWait());
        }
    }

    public List<ReportTemplateRef> loadRefs() {
        // Each ref keeps only the id, title and concrete class of a loaded template.
        return load().stream().map(t -> new ReportTemplateRef(t.getId(), t.getTitle(), t.getClass())).collect(Collectors.toList());
    }

    public static class ReportTemplateRef implements ITitledObject {
        private String id;
        private String title;
        private Class<?> reportClass;

        public ReportTemplateRef(String id, String title, Class<?> reportClass) {
            this.id = id;
            this.title = title;
            this.reportClass = reportClass;
        }

        public String getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        public Class<?> getReportClass() {
            return reportClass;
        }
    }

    /**
     * Compares against the file in order by serialized JSON. The same templates in a different
     * order, or one with a changed title, count as unequal.
     */
    public boolean isEquals(List<ReportTemplateBase> reports) {
        List<ReportTemplateBase> savedReports = load();
        if(reports.size() != savedReports.size()){
            return false;
        }

        for (int i = 0; i < reports.size(); i++) {
            if(!reports.get(i).toJson().toString().equals(savedReports.get(i).toJson().toString())){
                return false;
            }
        }

        return true;
    }
}
