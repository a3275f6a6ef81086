/*
 * Checks simple table reports end to end. One test builds a report through ReportsDialog, runs
 * ReportGenerationService and reads the printed cell texts back from the JasperReports XML export.
 * The other test adds a report and a copy of it, confirms the dialog and loads both back from
 * ReportTemplatesStorage. Dialog work runs on the FX thread, and results leave it through
 * one-element arrays.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.ReportsDialog;
import com.ixvara.mementofx.fields.FieldUsage;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.ixvara.mementofx.MementoTestSupport.onFx;
import static com.ixvara.mementofx.MementoTestSupport.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableReportTest {

    @BeforeAll
    static void setUp() throws Exception {
        MementoTestSupport.start(true);
    }

    @Test
    void tableReportPrintsEntryValues() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        String lib = library.getUuid();
        FieldTemplate name = template(lib, "Name", "ft_string", 0);
        name.setUsage(FieldUsage.USAGE_IN_TITLE);
        FieldTemplate count = template(lib, "Count", "ft_int", 1);
        count.setUsage(FieldUsage.USAGE_IN_HINT);
        // storeFields saves both templates, so ModelUtils.getFields(lib) below returns them. Each
        // entry then fills field 0 with the name and field 1 with a count.
        MementoTestSupport.storeFields(name, count);
        List<Entry> entries = Stream.of("Alpha", "Beta").map(n -> {
            Entry entry = Entry.createEmpty(ModelUtils.getFields(lib), lib);
            entry.getField(0).getContent().setStringContent(n);
            // The count is the name's length: Alpha gives 5 and Beta gives 4.
            entry.getField(1).getContent().setIntContent(n.length());
            return entry;
        }).collect(Collectors.toList());

        ReportTemplateBase[] report = new ReportTemplateBase[1];
        onFx(() -> {
            ReportsDialog dialog = new ReportsDialog(library, entries);
            // The handler gets null as its event. It adds a simple table report, and the dialog's
            // selected template then returns that report.
            dialog.getController().onAddSimpleReportTableButton(null);
            report[0] = dialog.getController().getSelectedTemplate().get();
        });
        ReportGenerator.ReportGenerationService service = new ReportGenerator.ReportGenerationService(library, report[0], entries);
        // The generator's value is read right after this, so runService must return only once
        // generation has ended.
        MementoTestSupport.runService(service);

        JasperPrint[] print = new JasperPrint[1];
        onFx(() -> print[0] = service.getValue());
        // The XML export puts each text in a CDATA section. The non-greedy group captures each
        // text in document order.
        List<String> texts = Pattern.compile("<!\\[CDATA\\[(.*?)]]>").matcher(JasperExportManager.exportReportToXml(print[0]))
                .results().map(r -> r.group(1)).collect(Collectors.toList());
        // Starting at the first Name skips any text printed before the header. The next six texts
        // are the two headers followed by the two rows.
        assertEquals(List.of("Name", "Count", "Alpha", "5", "Beta", "4"), texts.subList(texts.indexOf("Name"), texts.indexOf("Name") + 6));
    }

    @Test
    void savedReportAndItsCopyLoadBack() throws Throwable {
        LocalLibrary library = MementoTestSupport.library();
        FieldTemplate name = template(library.getUuid(), "Name", "ft_string", 0);
        name.setUsage(FieldUsage.USAGE_IN_TITLE);
        MementoTestSupport.storeFields(name);
        ReportTemplateBase[] report = new ReportTemplateBase[1];
        onFx(() -> {
            ReportsDialog dialog = new ReportsDialog(library, List.of());
            dialog.getController().onAddSimpleReportTableButton(null);
            // Copies the report just added, which gives a second report titled with (copy).
            dialog.getController().onCopyReportButton(null);
            report[0] = dialog.getController().getReports().get(0);
            ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK)).fire();
        });

        // Clicking OK saved the reports, and a fresh storage object reads them back for the
        // library.
        List<ReportTemplateBase> loaded = new ReportTemplatesStorage(library.getUuid()).load();
        assertEquals("Report 1, Report 1 (copy)", loaded.stream().map(ReportTemplateBase::getTitle).collect(Collectors.joining(", ")));
        // similar compares the two JSON objects by content, so key order doesn't matter.
        assertTrue(report[0].toJson().similar(loaded.get(0).toJson()));
    }
}
