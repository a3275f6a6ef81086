/*
 * Holds what every report template shares (an id, a title and a favorite flag) and turns a
 * template's fields and a list of entries into a Jasper data source. Subclasses supply the
 * configuration UI, the report builder, the field list and an icon. Templates round-trip through
 * JSON. toJson writes the common keys plus the simple class name under "type", and fromJson
 * instantiates that class reflectively before each parseJson override fills it in.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.fields.IAttributesHostField;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.Node;
import javafx.scene.Scene;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.datasource.DRDataSource;
import net.sf.jasperreports.engine.JRDataSource;

import org.json.JSONObject;

public abstract class ReportTemplateBase {
    private static final Logger log = Logger.getLogger(ReportTemplateBase.class.getName());
    String id;

    SimpleStringProperty title;
    SimpleBooleanProperty favorites;

    /**
     * Used by fromJson. Every field stays null until parseJson runs.
     */
    public ReportTemplateBase() {
    }

    public ReportTemplateBase(String title, boolean favorites) {
        this.title = new SimpleStringProperty(title);
        this.favorites = new SimpleBooleanProperty(favorites);
        // Each template built this way gets a fresh random id, which storage lookups such as
        // loadById match on.
        id = UUID.randomUUID().toString();
    }

    public SimpleStringProperty titleProperty() {
        return title;
    }

    public SimpleBooleanProperty favoritesProperty() {
        return favorites;
    }

    public String getTitle() {
        return title.get();
    }

    public boolean isFavorites() {
        return favorites.get();
    }

    public String getId() {
        return id;
    }

    public abstract Node createReportConfigNode(LocalLibrary library, Scene scene);
    public abstract JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries);
    public abstract Stream<FieldTemplate> getReportFieldStream(LocalLibrary library);

    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("title", title.get());
        jsonObject.put("favorite", favorites.get());
        // fromJson resolves this simple class name, so renaming a subclass or moving it out of
        // this package makes saved templates unreadable.
        jsonObject.put("type", this.getClass().getSimpleName());
        return jsonObject;
    }

    protected void parseJson(JSONObject jsonObject) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        id = jsonObject.getString("id");
        title = new SimpleStringProperty(jsonObject.getString("title"));
        favorites = new SimpleBooleanProperty(jsonObject.getBoolean("favorite"));
    }

    public static ReportTemplateBase fromJson(JSONObject jsonObject) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        String type = (String)jsonObject.get("type");
        // The class must sit in this package and have an accessible no-argument constructor. An
        // unknown type raises ClassNotFoundException.
        ReportTemplateBase t = (ReportTemplateBase) Class.forName("com.ixvara.mementofx.reports."+type).newInstance();
        t.parseJson(jsonObject);
        return t;
    }

    public JRDataSource createDataSource(List<FieldTemplate> templates, List<Entry> entries) {
        // Columns are the given templates first, then the attribute templates of each
        // IAttributesHostField field appended at the end. For templates [Name, Link] where Link
        // exposes attribute A, the columns are [Name, Link, A].
        List<FieldTemplate> columns = new ArrayList<>(templates);
        templates.stream()
                .filter(f-> f.getController() instanceof IAttributesHostField)
                .flatMap(f -> ((IAttributesHostField)f.getController()).getAttributeTemplates(f).stream())
                .forEach(columns::add);

        // Column names are the fields' full titles, in the same order as each row's values.
        DRDataSource dataSource = new DRDataSource(columns.stream().map(FieldTemplate::getFullTitle).toArray(String[]::new));

        // One formatter per column is created once and reused for every entry, indexed in step
        // with columns.
        List<IFieldReportFormatter> fieldFormatters = columns.stream().map(f -> f.getController().getReportFormatter(f)).collect(Collectors.toList());
        entries.forEach(e -> {
            Object[] values = new Object[columns.size()]; //строка таблицы
            for (int i = 0; i < columns.size(); i++) {
                // An attribute column has no value of its own on the entry. Its value is read from
                // the host field named by getTemplate and gathered through createAttributeValue.
                if(columns.get(i) instanceof LinkToEntryFieldController.FieldAttributeTemplate){
                    FieldTemplate fieldTemplate = ((LinkToEntryFieldController.FieldAttributeTemplate)columns.get(i)).getTemplate();
                    values[i] = createAttributeValue(e.getField(fieldTemplate.getUuid()), columns.get(i), fieldFormatters.get(i));
                }else {
                    EntryField field = e.getField(columns.get(i).getUuid());
                    values[i] = fieldFormatters.get(i).format(field, this);
                }
            }
            dataSource.add(values);
        });

        return dataSource;
    }

    private Object createAttributeValue(EntryField field, FieldTemplate attributeTemplate, IFieldReportFormatter attributeFormatter) {
        // Embedded objects lacking the attribute are skipped, so the list can be shorter than the
        // object count, or empty.
        if (field.getController() instanceof EmbeddedObjectFieldController){
            List<EmbeddedObjectFieldController.EmbeddedObject> objects = ((EmbeddedObjectFieldController) field.getController()).getObjectsWithProperties(field);
            return objects.stream().map(o->o.getPropertyById(attributeTemplate.getUuid()))
                    .filter(Optional::isPresent)
                    .map(p-> attributeFormatter.format(p.get(), this)).collect(Collectors.toCollection(ArrayList::new));
        }

        if(field.getController() instanceof LinkToEntryFieldController) {
            // Each linked attribute field is formatted into one list element.
            return ((LinkToEntryFieldController) field.getController()).getAttributeFields(field, attributeTemplate).
                    stream().map(a -> attributeFormatter.format(a, this)).collect(Collectors.toCollection(ArrayList::new));
        }

        // Any other host controller leaves the cell null.
        return null;
    }

    public abstract String getIconId();
}
