/*
 * Describes a report whose layout comes from a Jasper design file on disk, identified only by its
 * path. The path is kept next to the base title and favorite flag, written to JSON under
 * "file_path" and read back when storage recreates templates by class name. At generation time the
 * design file alone shapes the report. The columns handed to the data source are every library
 * field that can hold a value.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.controllers.JasperReportConfigController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.exception.DRException;

import org.json.JSONObject;

public class JasperReportTemplate extends ReportTemplateBase {
    private static final Logger log = Logger.getLogger(JasperReportTemplate.class.getName());

    private SimpleStringProperty templateFile;

    /**
     * Left empty for reflective creation by ReportTemplateBase.fromJson. templateFile stays null
     * until parseJson sets it, so toJson and createReportBuilder must not run before that.
     */
    public JasperReportTemplate() {
    }

    public JasperReportTemplate(String title, boolean favorites, String templateFile) {
        super(title, favorites);
        this.templateFile = new SimpleStringProperty(templateFile);
    }

    public SimpleStringProperty templateFileProperty() {
        return templateFile;
    }

    @Override
    public Node createReportConfigNode(LocalLibrary library, Scene scene) {
        // The controller is given the scene, the library and this template. The loaded layout is
        // then wrapped in an AnchorPane.
        FXMLLoaderHelper<JasperReportConfigController> helper = new FXMLLoaderHelper<>("/views/jasper_report.fxml");
        helper.getController().init(scene, library, this);

        return new AnchorPane(helper.getLayout());
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject =  super.toJson();
        jsonObject.put("file_path", templateFile.get());
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        super.parseJson(jsonObject);
        templateFile = new SimpleStringProperty(jsonObject.getString("file_path"));
    }

    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        try {
            // The library and entries are not used here. A DRException from reading the design is
            // rethrown unchecked, so the generation task fails and its error dialog shows.
            return DynamicReports.report().setTemplateDesign(new File(templateFile.get()));
        } catch (DRException e) {
            log.log(Level.SEVERE, "Can't create report builder", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Stream<FieldTemplate> getReportFieldStream(LocalLibrary library) {
        // Fields are keyed by their number, so two fields sharing a number make Collectors.toMap
        // throw IllegalStateException. The returned order follows the map, not the library's field
        // list.
        Map<Integer, FieldTemplate> fieldsMap = ModelUtils.getFields(library.getUuid()).stream().filter(f -> f.getController().isCanHaveValue())
                .collect(Collectors.toMap(FieldTemplate::getNumber, f -> f));

        return fieldsMap.values().stream();
    }

    @Override
    public String getIconId() {
        return "/images/toolbar/code-16.png";
    }
}
