/*
 * Runs report generation off the JavaFX thread and presents the outcome. generateReport wraps the
 * library, template and entries in a Service, opens a progress dialog bound to it and starts it.
 * The Service's task recalculates the entries through ScriptHelper, asks the template for a report
 * builder and a data source of its fields, and fills a JasperPrint. On success the print opens in
 * JasperViewer; on failure an error alert explains why. getDefaultPageType separately picks a
 * paper size from the default locale.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.image.ImageView;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.constant.PageType;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JasperViewer;

import org.controlsfx.dialog.ProgressDialog;

public class ReportGenerator {
    private static final Logger log = Logger.getLogger(ReportGenerator.class.getName());

    public static void generateReport(final LocalLibrary library, final ReportTemplateBase reportTemplate, final List<Entry> entries){
        final ReportGenerator.ReportGenerationService reportGenerationService = new ReportGenerator.ReportGenerationService(library, reportTemplate, entries);
        showProgressDialog(reportGenerationService);
        reportGenerationService.start();
        reportGenerationService.setOnSucceeded(event -> showReport(reportGenerationService));
        reportGenerationService.setOnFailed(event -> Platform.runLater(() -> showErrorDialog(reportTemplate, reportGenerationService)));
    }

    /**
     * When the cause is an OutOfMemoryError, a localized out-of-memory text replaces the raw
     * exception message. The alert shows the generic report error line first, then that detail.
     */
    private static void showErrorDialog(ReportTemplateBase reportTemplate, ReportGenerator.ReportGenerationService reportGenerationService) {
        Throwable exception = reportGenerationService.getException();
        log.log(Level.WARNING,"Can't generate report", exception);

        Alert alert = UIUtils.createThemedDialog(Alert.AlertType.ERROR, reportTemplate.getTitle());
        String errorText = exception.getMessage();
        if(exception.getCause() instanceof OutOfMemoryError){
            errorText = CommonStrings.getString("report.out_memory");
        }

        alert.setContentText(CommonStrings.getString("report.error")+"\n"+errorText);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    private static void showProgressDialog(ReportGenerator.ReportGenerationService reportGenerationService) {
        // The ControlsFX dialog follows the service's message and progress, so the text set by
        // updateMessage in the task appears here.
        ProgressDialog progressDialog = new ProgressDialog(reportGenerationService);
        progressDialog.setHeaderText(null);
        progressDialog.show();

        ImageView imageView = new ImageView("/images/libs_icons/field_business_flat/report.png");
        imageView.setFitHeight(86);
        imageView.setPreserveRatio(true);
        progressDialog.getDialogPane().setGraphic(imageView);
    }

    public static void showReport(ReportGenerator.ReportGenerationService reportGenerationService) {
        // Passing false keeps the application running when the viewer window is closed.
        Platform.runLater(() -> JasperViewer.viewReport(reportGenerationService.getValue(), false, Locale.getDefault()));
    }

    public static PageType getDefaultPageType() {
        String defaultCountry = Locale.getDefault().getCountry();
        // Only the US and Canada get LETTER. For a default locale en_CA the country is "CA" and
        // LETTER is returned, while fr_FR, or a locale with no country, yields A4.
        if(defaultCountry == null || !(defaultCountry.equals(Locale.US.getCountry())|| defaultCountry.equals(Locale.CANADA.getCountry()))){
            return PageType.A4;
        }

        return PageType.LETTER;
    }

    public static class ReportGenerationService extends Service<JasperPrint> {
        LocalLibrary library;
        ReportTemplateBase reportTemplate;
        List<Entry> entries;

        public ReportGenerationService(final LocalLibrary library, final ReportTemplateBase reportTemplate, final List<Entry> entries) {
            this.library = library;
            this.reportTemplate = reportTemplate;
            this.entries = entries;
        }

        @Override
        protected Task<JasperPrint> createTask() {
            return new Task<JasperPrint>() {
                @Override
                protected JasperPrint call() throws Exception {
                    updateMessage(CommonStrings.getString("report.generation"));
                    ReportStyleHelper.initDefaults();

                    // Entry scripts run before the builder and data source are made, so the values
                    // read below come after this step.
                    new ScriptHelper().calc(entries);

                    JasperReportBuilder report = reportTemplate.createReportBuilder(library, entries);
                    // Columns come from the template's field stream in its order. The data source
                    // also appends attribute columns for host fields.
                    report.setDataSource(reportTemplate.createDataSource(reportTemplate.getReportFieldStream(library).collect(Collectors.toList()), entries));
                    return report.toJasperPrint();
                }
            };
        }
    }

}
