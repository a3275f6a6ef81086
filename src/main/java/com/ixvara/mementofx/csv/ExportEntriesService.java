/*
 * Writes a list of entries to a CSV file on a background JavaFX Service. The task first runs
 * ScriptHelper over the entries, then opens the target file as UTF-8. It builds the header from
 * the export column descriptors and prints one record per entry, each descriptor giving one cell.
 * Progress and a growing per-row log go out through updateProgress and updateMessage. Errors
 * inside the printing loop are logged and added to that log instead of failing the task.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.controllers.CSVExportDialogController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.dialogs.CSVExportDialog;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.script.ScriptHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;

public class ExportEntriesService extends Service<Void> {
    private static final Logger log = Logger.getLogger(ExportEntriesService.class.getName());

    /**
     * Supplies the target file, the base format and the column descriptors, which decide both the
     * header order and the cell order.
     */
    private CSVExportDialog.ExportOptions options;
    private LocalLibrary library;
    private List<Entry> entries;

    public ExportEntriesService(CSVExportDialog.ExportOptions options, LocalLibrary library, List<Entry> entries) {
        this.options = options;
        this.library = library;
        this.entries = entries;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                //предрасчитываем скрипты
                new ScriptHelper().calc(entries);

                StringBuilder message = new StringBuilder();

                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(options.getFile()),
                        Charset.forName("UTF-8").newEncoder());

                // Header names come from the same descriptor list that write iterates, so each
                // header lines up with the cell printed for it.
                CSVFormat csvFormat = options.getCsvFormat().withHeader(options.getDescriptors().stream().map(d -> d.columnProperty().get()).toArray(String[]::new));
                try {
                    CSVPrinter printer = new CSVPrinter(writer, csvFormat);
                    
                    int line = 1;
                    for (Entry e : entries) {
                        // The row prefix is appended before writing, so if write throws, the log
                        // shows which row failed followed by the error text instead of OK.
                        message.append("Row ").append(line).append(" ").append(e.getTitle()).append(" ... ");
                        write(printer, e);
                        message.append("OK");
                        // line is post-incremented, so after the first of 5 entries progress reads
                        // 1 of 5.
                        updateProgress(line++, entries.size());
                        message.append("\n");
                        updateMessage(message.toString());
                    }
                }
                catch (Exception e){
                    log.log(Level.WARNING, "Can't export to csv", e);
                    message.append(e.getLocalizedMessage()).append("\n");
                }
                finally {
                    // Runs whether or not the loop finished, so the file handle is released after
                    // a partial export too.
                    IOUtils.closeQuietly(writer);
                }
                updateMessage(message.toString());

                return null;
            }

            private void write(CSVPrinter printer, Entry e) throws IOException {
                for(CSVExportDialogController.ColumnExportDescriptor d : options.getDescriptors()){
                    EntryField field = e.getField(d.templateProperty().get().getNumber());
                    // Attribute columns of a link field print one formatted value per attribute
                    // field, joined with commas, with empty ones as empty strings, for example
                    // "a,,c".
                    if(d.isAttr() && field.getController() instanceof LinkToEntryFieldController){
                        printer.print(field.isEmptyValue() ? null : ((LinkToEntryFieldController)field.getController()).getAttributeFields(field, d.getAttr())
                                .stream().map(a -> a.isEmptyValue() ? "" : a.getTemplate().getController().getExporter().format(a, d.getFormatterOptions()))
                                .collect(Collectors.joining(",")));

                    }
                    else{
                        // An empty field prints null, which CSVPrinter renders according to the
                        // format's null handling instead of going through the field's exporter.
                        printer.print(field.isEmptyValue() ? null : field.getTemplate().getController().getExporter().format(field, d.getFormatterOptions()));
                    }
                }
                // Ends the record after exactly one cell per descriptor.
                printer.println();
            }

        };
    }

    @Override
    protected void failed() {
        super.failed();
        // Reached for exceptions thrown outside the guarded loop, such as from ScriptHelper, from
        // opening the file or from building the header format.
        log.log(Level.SEVERE, "Can't export entries", getException());
    }
}
