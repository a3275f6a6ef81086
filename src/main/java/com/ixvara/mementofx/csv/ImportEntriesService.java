/*
 * Reads a CSV file into new entries of a library on a background JavaFX Service. The task parses
 * every record up front and skips rows before the configured begin line. For each remaining row it
 * builds an empty entry from the library's field templates and fills it through the column
 * descriptors' parsers. Rows that parse are collected. After the loop they are batch-persisted,
 * pushed with PushEntriesService, and indexed unless the library is encrypted. A per-row log, plus
 * processed, imported and error counts, is published through updateMessage.
 */
package com.ixvara.mementofx.csv;

import com.ixvara.mementofx.client.PushEntriesService;
import com.ixvara.mementofx.controllers.CSVImportDialogController;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.dialogs.CSVImportDialog;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.search.Search;
import com.ixvara.resources.CommonStrings;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.StringUtils;

public class ImportEntriesService extends Service<Void> {
    private static final Logger log = Logger.getLogger(ImportEntriesService.class.getName());

    private CSVImportDialog.ImportOptions options;
    private LocalLibrary library;

    public ImportEntriesService(LocalLibrary library, CSVImportDialog.ImportOptions options) {
        this.options = options;
        this.library = library;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                long beginTime = System.currentTimeMillis();
                // Loaded once and reused to build every row's empty entry.
                Collection<FieldTemplate> fields = ModelUtils.getFields(library.getUuid());

                StringBuilder message = new StringBuilder();
                List<Entry> entries = new ArrayList<>();
                int total = 0;

                // BOMInputStream drops a leading byte order mark, so it does not end up in the
                // first header or cell.
                try(InputStreamReader fileReader = new InputStreamReader(new BOMInputStream(Files.newInputStream(options.getFile().toPath())), StandardCharsets.UTF_8)){
                    CSVParser parser = options.getCsvFormat().parse(fileReader);
                    // getRecords reads the whole file into memory, which gives the record count
                    // needed for progress and for total.
                    List<CSVRecord> records = parser.getRecords();
                    // beginLine is 1-based; with 10 records and beginLine 3, total is 10 - 2 = 8.
                    total = records.size() - (options.getBeginLine()-1);

                    int line = 1;
                    for(CSVRecord r : records){
                        // Skipped rows still advance line, so line stays equal to the record's
                        // 1-based position in the file.
                        if(options.getBeginLine() > line){ line++; continue; }

                        Entry entry = Entry.createEmpty(fields, library.getUuid());
                        message.append("Row ").append(line).append(" ");
                        // A row that fails parsing is logged but not added, so it counts toward
                        // the errors reported below.
                        if(parseFields(message, r, entry)) entries.add(entry);

                        // Progress is measured against all records, skipped ones included.
                        updateProgress(line++, records.size());
                        message.append("\n");
                        updateMessage(message.toString());
                    }
                }
                catch(Exception e){
                    log.log(Level.WARNING, "Can't import from csv", e);
                    message.append(e.getLocalizedMessage()).append("\n");
                }
                finally {
                    // Because this is in finally, rows parsed before an exception are still saved,
                    // pushed and indexed.
                    if(entries.size() > 0){
                        persist(message, entries);
                        new PushEntriesService(library).start();
                        // Entries of an encrypted library are persisted and pushed but not added
                        // to the search index.
                        if(!library.isEncrypted()) index(message, entries);
                    }
                }

                message.append(CommonStrings.getString("csv.result.processed")).append(" ").append(total).append("\n");
                message.append(CommonStrings.getString("csv.result.imported")).append(" ").append(entries.size()).append("\n");
                // Errors are rows counted in total that did not become entries, including rows not
                // reached after an exception; with total 8 and 6 imported, 2 is shown.
                message.append(CommonStrings.getString("csv.result.errors")).append(" ").append(total - entries.size()).append("\n");


                updateMessage(message.toString());

                log.log(Level.INFO, "Import " + entries.size()+" entries for "+ (System.currentTimeMillis() - beginTime) +" ms");

                return null;
            }

            private void persist(StringBuilder message, List<Entry> entries) {
                message.append("Saving ... ");
                updateMessage(message.toString());

                // Saves all collected entries for the library in a single batch call.
                ModelUtils.batchPersist(library.getUuid(), entries);

                message.append("OK\n");
                updateMessage(message.toString());
            }

            private void index(StringBuilder message, List<Entry> entries) {
                message.append("Indexing ... ");
                updateMessage(message.toString());
                Search.GET.batchIndex(library.getUuid(), entries);
                message.append("OK\n");
                updateMessage(message.toString());
            }

            private void parseAttributes(CSVRecord r, EntryField field, List<CSVImportDialogController.ColumnImportDescriptor> attrDescriptors) {
                LinkToEntryFieldController.RelationAttributes attributes = new LinkToEntryFieldController.RelationAttributes();
                for(CSVImportDialogController.ColumnImportDescriptor attrDescriptor : attrDescriptors){
                    final FieldTemplate attrTemplate = attrDescriptor.templateProperty().get();
                    // A column missing from a short record reads as null and is skipped just like
                    // an empty cell.
                    String value = r.isSet(attrDescriptor.getColumn()) ? r.get(attrDescriptor.getColumn()) : null;

                    if(StringUtils.isEmpty(value)) continue;
                    // One cell may hold several values; parseArray splits them into fields of the
                    // attribute template.
                    final List<EntryField> parsed = attrDescriptor.getParser().parseArray(attrTemplate, value, attrDescriptor.getParserOptions());
                    for(int i=0; i < parsed.size(); i++){
                        // The i-th parsed value is stored under index i, so values from different
                        // attribute columns at the same position are grouped together.
                        attributes.put(i, attrTemplate.getUuid(), parsed.get(i).getContent());
                    }
                }
                // Attributes are set only when at least one value was found; otherwise the field
                // is left untouched.
                if(!attributes.isEmpty()) field.setAttributes(attributes);
            }

            private boolean parseFields(StringBuilder message, CSVRecord r, Entry entry) {
                for(CSVImportDialogController.ColumnImportDescriptor descriptor : options.getDescriptors()){
                    FieldTemplate template = descriptor.templateProperty().get();
                    // The author template is handled apart from the others: its value sets the
                    // entry's author rather than a field.
                    if("author".equals(template.getUuid())){
                        String author = r.isSet(descriptor.getColumn()) ? r.get(descriptor.getColumn()) : null;
                        if(!StringUtils.isEmpty(author)) entry.setAuthor(author);
                        continue;
                    }

                    // Attribute columns are skipped in this loop; attributes are read only through
                    // parseAttributes, once their link field is parsed.
                    if(!descriptor.isAttribute()){
                        EntryField field = entry.getField(template.getNumber());
                        try {
                            String value = r.isSet(descriptor.getColumn()) ? r.get(descriptor.getColumn()) : null;
                            // An empty cell leaves the field as createEmpty made it.
                            if(StringUtils.isEmpty(value)) continue;

                            descriptor.getParser().parse(field, value, descriptor.getParserOptions());

                            if(field.getController() instanceof LinkToEntryFieldController){
                                parseAttributes(r, field, options.getAttributesDescriptions(field.getTemplate()));
                            }
                        } catch (IFieldParser.FieldParseException e) {
                            message.append("Skipped, " + field.getTemplate().getTitle() + " " +e.getLocalizedMessage());
                            return false;
                        }
                    }
                }
                // Only rows that reach this point get their title logged.
                message.append(entry.getTitle());
                return true;
            }

        };
    }
}
