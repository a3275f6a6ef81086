/*
 * Saves and restores per-library settings, dashboards and entry view types as a pretty-printed
 * UTF-8 JSON file chosen through a JavaFX file dialog. Export builds a Workspace snapshot from
 * Database.DB, in which each WorkspaceLibrary gathers one library's prefills, favorites, options,
 * trigger permissions, filters, sort and group options and report templates. Import parses the
 * file back with Gson and calls Workspace.apply, which replaces each matching store and then
 * commits once. Failures on either path are logged rather than thrown, so the caller gets no
 * signal of failure.
 */
package com.ixvara.mementofx.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Dashboard;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.PrefillEntry;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.resources.CommonStrings;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class WorkspaceExporter {

    private final static Logger log = Logger.getLogger(WorkspaceExporter.class.getName());

    /**
     * Opens a save dialog in the user's home folder; cancelling returns null and nothing is
     * exported.
     */
    public static void exportWorkspace(Window window){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("export"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Workspace", "*.workspace"));
        File file = fileChooser.showSaveDialog(window);
        if (file != null)
            exportWorkspace(file);
    }

    private static void exportWorkspace(File file){
        // Files.newOutputStream creates or truncates the file, and try-with-resources closes the
        // writer so the JSON is flushed before returning.
        try(OutputStreamWriter fos = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // The snapshot is collected and serialized before anything is written, so if either
            // step throws, the catch logs it and the file is left empty.
            fos.write(gson.toJson(Workspace.create()));
        } catch (Exception e){
            log.log(Level.SEVERE, "Can't export workspace", e);
        }
    }

    public static void importWorkspace(Window window){
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(CommonStrings.getString("import"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Workspace", "*.workspace"));
        File file = fileChooser.showOpenDialog(window);
        if (file != null)
            importWorkspace(file);
    }

    private static void importWorkspace(File file){
        try(InputStreamReader fos = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            // A plain Gson is enough for reading; an empty file makes fromJson return null, which
            // the check below skips.
            Workspace workspace = new Gson().fromJson(fos, Workspace.class);
            if (workspace != null)
                workspace.apply();
        } catch (Exception e){
            log.log(Level.SEVERE, "Can't import workspace", e);
        }
    }

    /**
     * One library's slice of the workspace. The public fields and no-arg constructor let Gson fill
     * it on import, while the second constructor snapshots a library on export.
     */
    public static class WorkspaceLibrary {
        public String id;
        public List<String> filters;
        public Map<String, PrefillEntry> prefills;
        public Set<String> favorites;
        public Map<String, String> optionsString;
        public Map<String, Integer> optionsInt;
        public String triggerPermissions;
        public SortOptions sortOptions;
        public GroupOptions groupOptions;
        public String reports;

        public WorkspaceLibrary(){

        }

        /**
         * Each value is read from Database.DB under the library's uuid, and filters become export
         * JSON strings. The reports file, when present, is copied in as text; a read failure is
         * logged and leaves reports null, so the rest of the library still exports.
         */
        public WorkspaceLibrary(LocalLibrary library){
            this.id = library.getUuid();
            this.prefills = Database.DB.prefilled(id);
            this.favorites = Database.DB.favorites(id);
            this.optionsString = Database.DB.libraryOptionsString(id);
            this.optionsInt = Database.DB.libraryOptionsInt(id);
            // Trigger permissions live in one shared map keyed by library id, so a library with no
            // entry exports null here.
            this.triggerPermissions = Database.DB.triggerPermissions().get(id);
            this.filters = Database.DB.filters(id).values().stream().map(LibraryFilter::toExportFilterJSON).collect(Collectors.toList());
            this.sortOptions = library.getSortOptions();
            this.groupOptions = library.getGroupOptions();

            try {
                ReportTemplatesStorage reportTemplatesStorage = new ReportTemplatesStorage(library.getUuid());
                File reportsFile = reportTemplatesStorage.getReportsFile();
                if (reportsFile != null)
                    this.reports = FileUtils.readFileToString(reportsFile);
            } catch (IOException e) {
                log.log(Level.SEVERE, "Can't read reports file", e);
            }
        }

        /**
         * Each store keyed by id is cleared and refilled, so values missing from the file are
         * dropped rather than merged. Sort and group options need the library object and are
         * applied only if a library with this id exists. Reports are written only when the
         * exported text is non-empty, so an empty value leaves the current file in place.
         */
        public void apply(){
            Database.DB.prefilled(id).clear();
            Database.DB.prefilled(id).putAll(prefills);

            Database.DB.favorites(id).clear();
            Database.DB.favorites(id).addAll(favorites);

            Database.DB.libraryOptionsString(id).clear();
            Database.DB.libraryOptionsString(id).putAll(optionsString);

            Database.DB.libraryOptionsInt(id).clear();
            Database.DB.libraryOptionsInt(id).putAll(optionsInt);

            // Removing first means a null value in the file clears any existing permission.
            Database.DB.triggerPermissions().remove(id);
            if (triggerPermissions != null)
                Database.DB.triggerPermissions().put(id, triggerPermissions);

            Map<String, LibraryFilter> dbFilters = Database.DB.filters(id);
            dbFilters.clear();
            // Filters that importFilter maps to null are skipped; the rest are keyed by their own
            // uuid, not by their position in the list.
            filters.stream().map(LibraryFilter::importFilter).filter(Objects::nonNull)
                    .forEach(f -> dbFilters.put(f.getUuid(), f));

            LocalLibrary library = Database.DB.libraries().get(id);
            if (library != null){
                if (sortOptions != null)
                    library.setSortOptions(sortOptions);
                if (groupOptions != null)
                    library.setGroupOptions(groupOptions);
                library.persist();
            }

            if (StringUtils.isNotEmpty(reports)) {
                ReportTemplatesStorage reportTemplatesStorage = new ReportTemplatesStorage(id);
                File reportsFile = reportTemplatesStorage.getReportsFile();
                try {
                    FileUtils.write(reportsFile, reports);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Can't write reports file", e);
                }
            }
        }
    }

    /**
     * Root object of the file. The field initializers keep the list and maps non-null when Gson
     * reads a file that lacks those keys.
     */
    public static class Workspace {
        public List<WorkspaceLibrary> libraries = new ArrayList<>();

        public Map<String, Dashboard> dashboards = new HashMap<>();
        public Map<String, String> viewTypes = new HashMap<>();

        /**
         * Dashboards and view types are the maps Database.DB returns; one WorkspaceLibrary is
         * built for each library in the DB.
         */
        public static Workspace create(){
            Workspace workspace = new Workspace();
            workspace.dashboards = Database.DB.dashboards();
            workspace.libraries = Database.DB.libraries().values().stream().map(WorkspaceLibrary::new)
                            .collect(Collectors.toList());
            workspace.viewTypes = Database.DB.getEntriesViewTypeMap();
            return workspace;
        }

        /**
         * Libraries are applied first, then dashboards and view types are replaced wholesale, and
         * a single commit at the end stores all of it. A library in the file whose id is not in
         * the DB still gets its option maps written, but no sort or group options.
         */
        public void apply(){
            libraries.forEach(WorkspaceLibrary::apply);
            Database.DB.dashboards().clear();
            Database.DB.dashboards().putAll(dashboards);
            Database.DB.getEntriesViewTypeMap().clear();
            Database.DB.getEntriesViewTypeMap().putAll(viewTypes);
            Database.DB.commit();
        }
    }
}
