/*
 * Builds a card-style printed report in which every entry gets its own subreport: the entry title,
 * then its visible fields, then tables of entries from readable master libraries whose link fields
 * point at the entry. Fields go either into one list or, when the library defines several entry
 * pages, into one titled cell per page. Each field value is rendered by a component chosen from
 * its controller type. createReportBuilder stacks the per-entry subreports in the detail band, and
 * createDataSource supplies a single empty record so that band prints exactly once. Style settings
 * and the linked-template choices round-trip through toJson and parseJson.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.controllers.SimpleReportCardConfigController;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.LoadRelatedEntriesService;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.ColorFieldController;
import com.ixvara.mementofx.fields.EmbeddedObjectFieldController;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.reports.styles.BorderStyle;
import com.ixvara.mementofx.reports.styles.ReportFieldTitlePosition;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.ImageUtils;
import com.ixvara.mementofx.utils.JsonUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.barcode.AbstractBarcodeBuilder;
import net.sf.dynamicreports.report.builder.barcode.QrCodeBuilder;
import net.sf.dynamicreports.report.builder.component.ComponentBuilder;
import net.sf.dynamicreports.report.builder.component.Components;
import net.sf.dynamicreports.report.builder.component.HorizontalListBuilder;
import net.sf.dynamicreports.report.builder.component.ImageBuilder;
import net.sf.dynamicreports.report.builder.component.SubreportBuilder;
import net.sf.dynamicreports.report.builder.component.TextFieldBuilder;
import net.sf.dynamicreports.report.builder.expression.ValueExpression;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalImageAlignment;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.ImageScale;
import net.sf.dynamicreports.report.constant.Orientation;
import net.sf.dynamicreports.report.constant.SplitType;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;

import org.apache.commons.collections.MapUtils;
import org.json.JSONObject;

import static net.sf.dynamicreports.report.builder.DynamicReports.cmp;
import static net.sf.dynamicreports.report.builder.DynamicReports.report;
import static net.sf.dynamicreports.report.builder.DynamicReports.stl;

public class CardReportTemplate extends SimpleReportTemplateBase {

    private Font pageLabelFont = Font.font("Roboto", FontWeight.BOLD, 14);
    private Font fieldLabelFont = Font.font("Roboto", FontWeight.BOLD, 12);
    private Font fieldValueFont = Font.font("Roboto", FontWeight.NORMAL, 12);
    private Color fieldLabelColor = Color.BLACK;
    private Color fieldValueColor = Color.BLACK;
    private Color pageLabelColor = Color.BLACK;
    /**
     * Passed to setFixedColumns for every field label; toJson and parseJson neither write nor read
     * it, so a parsed template keeps 10 unless the setter is called.
     */
    private int fieldTitleColumnSize = 10;
    /**
     * When false, isVisibleField drops fields with an empty value; when true they are kept, and
     * addFieldValue prints their label beside an empty filler.
     */
    private boolean displayEmptyFields = false;
    /**
     * addFieldValue handles LEFT (label beside value), TOP (label above) and BOTTOM (label below);
     * any other constant adds no label or value, only the row break.
     */
    private ReportFieldTitlePosition fieldTitlePosition = ReportFieldTitlePosition.LEFT;
    private HorizontalTextAlignment pageTitleAlignment = HorizontalTextAlignment.LEFT;
    /**
     * Its pen draws the top border of each page's field list, which is the line directly under
     * that page's title in multi-page layouts.
     */
    private BorderStyle pageTitleUnderline = BorderStyle.NONE;
    /**
     * With VERTICAL, a new flow row follows every page cell, so pages stack; with any other
     * orientation the page cells flow side by side.
     */
    private Orientation pagePosition = Orientation.VERTICAL;

    /**
     * Keyed by field template UUID, for both master-link fields and link-to-entry fields. "none"
     * hides a master-link table, "names" prints a link field as plain text, "default" or a missing
     * key builds a generated table, and any other value is the id of a stored TableReportTemplate.
     */
    private Map<String, String> linkedReportTemplates = new HashMap<>();

    public CardReportTemplate() {
    }

    public CardReportTemplate(String title, boolean favorites, Collection<Integer> fields) {
        super(title, favorites, fields);
    }

    /**
     * Stores fonts as JSON objects and colors as ints, and stores enums by name() so parseJson can
     * restore them with valueOf; the linked-template map becomes a nested JSON object.
     */
    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = super.toJson();
        jsonObject.put("page_label_font", JsonUtils.fontToJson(this.pageLabelFont));
        jsonObject.put("page_label_color", ColorUtils.colorToInt(this.pageLabelColor));
        jsonObject.put("field_label_font", JsonUtils.fontToJson(this.fieldLabelFont));
        jsonObject.put("field_label_color", ColorUtils.colorToInt(this.fieldLabelColor));
        jsonObject.put("field_value_font", JsonUtils.fontToJson(this.fieldValueFont));
        jsonObject.put("field_value_color", ColorUtils.colorToInt(this.fieldValueColor));
        jsonObject.put("field_label_position", this.fieldTitlePosition.name());
        jsonObject.put("display_empty_fields", this.displayEmptyFields);
        jsonObject.put("page_title_alignment", this.pageTitleAlignment.name());
        jsonObject.put("page_title_underline", this.pageTitleUnderline.name());
        jsonObject.put("page_position", this.pagePosition.name());
        jsonObject.put("linked_templates", this.linkedReportTemplates);

        return jsonObject;
    }

    /**
     * Every key except display_empty_fields is read with a get* call, so a missing key throws
     * JSONException; an unknown enum name throws IllegalArgumentException from valueOf.
     */
    @Override
    protected void parseJson(JSONObject jsonObject) throws IllegalAccessException, ClassNotFoundException, InstantiationException {
        super.parseJson(jsonObject);
        this.pageLabelFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("page_label_font"));
        this.pageLabelColor = ColorUtils.colorFromInt(jsonObject.getInt("page_label_color"));
        this.fieldLabelFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("field_label_font"));
        this.fieldLabelColor = ColorUtils.colorFromInt(jsonObject.getInt("field_label_color"));
        this.fieldValueFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("field_value_font"));
        this.fieldValueColor = ColorUtils.colorFromInt(jsonObject.getInt("field_value_color"));
        this.fieldTitlePosition = ReportFieldTitlePosition.valueOf(jsonObject.getString("field_label_position"));
        this.displayEmptyFields = jsonObject.optBoolean("display_empty_fields", false);
        this.pageTitleAlignment = HorizontalTextAlignment.valueOf(jsonObject.getString("page_title_alignment"));
        this.pageTitleUnderline = BorderStyle.valueOf(jsonObject.getString("page_title_underline"));
        this.pagePosition = Orientation.valueOf(jsonObject.getString("page_position"));

        // Entries are merged into the existing map rather than replacing it, so keys already
        // present and absent from the JSON survive the parse.
        JSONObject linkedTemplatesJson = jsonObject.getJSONObject("linked_templates");
        linkedTemplatesJson.keySet().forEach(k -> linkedReportTemplates.put(k, linkedTemplatesJson.getString(k)));
    }

    public Orientation getPagePosition() {
        return pagePosition;
    }

    public void setPagePosition(Orientation pagePosition) {
        this.pagePosition = pagePosition;
    }

    public Font getPageLabelFont() {
        return pageLabelFont;
    }

    public void setPageLabelFont(Font pageLabelFont) {
        this.pageLabelFont = pageLabelFont;
    }

    public Font getFieldLabelFont() {
        return fieldLabelFont;
    }

    public void setFieldLabelFont(Font fieldLabelFont) {
        this.fieldLabelFont = fieldLabelFont;
    }

    public Font getFieldValueFont() {
        return fieldValueFont;
    }

    public void setFieldValueFont(Font fieldValueFont) {
        this.fieldValueFont = fieldValueFont;
    }

    public Color getFieldLabelColor() {
        return fieldLabelColor;
    }

    public void setFieldLabelColor(Color fieldLabelColor) {
        this.fieldLabelColor = fieldLabelColor;
    }

    public Color getFieldValueColor() {
        return fieldValueColor;
    }

    public void setFieldValueColor(Color fieldValueColor) {
        this.fieldValueColor = fieldValueColor;
    }

    public Color getPageLabelColor() {
        return pageLabelColor;
    }

    public void setPageLabelColor(Color pageLabelColor) {
        this.pageLabelColor = pageLabelColor;
    }

    public int getFieldTitleColumnSize() {
        return fieldTitleColumnSize;
    }

    public void setFieldTitleColumnSize(int fieldTitleColumnSize) {
        this.fieldTitleColumnSize = fieldTitleColumnSize;
    }

    public boolean isDisplayEmptyFields() {
        return displayEmptyFields;
    }

    public void setDisplayEmptyFields(boolean displayEmptyFields) {
        this.displayEmptyFields = displayEmptyFields;
    }

    public ReportFieldTitlePosition getFieldTitlePosition() {
        return fieldTitlePosition;
    }

    public void setFieldTitlePosition(ReportFieldTitlePosition fieldTitlePosition) {
        this.fieldTitlePosition = fieldTitlePosition;
    }


    public HorizontalTextAlignment getPageTitleAlignment() {
        return pageTitleAlignment;
    }

    public void setPageTitleAlignment(HorizontalTextAlignment pageTitleAlignment) {
        this.pageTitleAlignment = pageTitleAlignment;
    }

    public BorderStyle getPageTitleUnderline() {
        return pageTitleUnderline;
    }

    public void setPageTitleUnderline(BorderStyle pageTitleUnderline) {
        this.pageTitleUnderline = pageTitleUnderline;
    }

    /**
     * Returns the live map, not a copy, so changes made through it affect later reports and toJson
     * output.
     */
    public Map<String, String> getLinkedReportTemplates() {
        return linkedReportTemplates;
    }

    /**
     * The FXML controller receives this template instance plus the master-link templates the user
     * can read, and edits the settings on this object.
     */
    @Override
    public Node createReportConfigNode(LocalLibrary library, Scene scene) {

        FXMLLoaderHelper<SimpleReportCardConfigController> helper = new FXMLLoaderHelper<>("/views/simple_report_card.fxml");
        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        helper.getController().init(library, this, findMasterLinkTemplates(library, pages));
        return new AnchorPane(helper.getLayout());
    }

    /**
     * The master-link list is computed once and reused for every entry. Each entry adds a
     * subreport followed by a page break, so every card, including the last, ends with a break.
     */
    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        EntryPages pages = EntryPages.fromJson(library.getOptions().mEntryPages);
        List<FieldTemplate> masterLinkTemplates = findMasterLinkTemplates(library, pages);

        JasperReportBuilder report = super.createReportBuilder(library, entries);
        for (Entry e : entries) {
            JasperReportBuilder entryReport = createSubReportBuilder(library, pages, e, masterLinkTemplates);
            report.detail(cmp.subreport(entryReport));
            report.detail(cmp.pageBreak());
        }
        return report;
    }

    /**
     * Keeps only master libraries whose read-access check completes true, then collects each one's
     * link fields that target this library; the result follows the order of the master library
     * list.
     */
    private List<FieldTemplate> findMasterLinkTemplates(LocalLibrary library, EntryPages pages) {
        List<FieldTemplate> masterLinkTemplates = ModelUtils.listMasterLibraries(library.getUuid(), pages).stream()
                .filter(ml -> new LibraryAccessManager(ml).canRead().get())
                .flatMap(ml -> ModelUtils.findMasterLinkField(ml.getUuid(), library.getUuid()).stream()).collect(Collectors.toList());
        return masterLinkTemplates;
    }

    /**
     * Returns one entry's card. A single-page library puts all fields and then all master-link
     * tables into one padded list in the title band. Otherwise each entry page gets its own titled
     * cell, and the combined list goes into the summary band.
     */
    private JasperReportBuilder createSubReportBuilder(LocalLibrary library, EntryPages pages, Entry entry, List<FieldTemplate> masterLinkTemplates) {
        // IMMEDIATE lets the summary band, which holds the whole multi-page layout, split across
        // pages instead of moving as a block.
        JasperReportBuilder report = report().setSummarySplitType(SplitType.IMMEDIATE);
        report.addTitle(Components.text(entry.getTitle()).setStyle(createTitleStyle()));
        if (pages.isSinglePage()) {
            HorizontalListBuilder list = cmp.horizontalList().setBaseStyle(stl.style().setLeftPadding(10)).setBaseGap(5);
            // Field order comes from getReportFieldStream; templates the entry has no field for
            // are skipped before the visibility check.
            getReportFieldStream(library)
                    .map(t -> entry.getField(t.getNumber())).filter(Objects::nonNull)
                    .filter(this::isVisibleField)
                    .forEach(f -> addFieldValue(list, f));

            masterLinkTemplates.forEach(t -> attachMasterLinkEntries(list, entry, t));

            report.addTitle(list);
        } else {
            // The outer list has no left padding because each page cell pads its own content.
            HorizontalListBuilder list = cmp.horizontalList().setBaseGap(5);
            pages.getPages().forEach(p -> {
                HorizontalListBuilder pageList = cmp.horizontalList().setBaseStyle(stl.style().setTopBorder(pageTitleUnderline.getPenBuilder()).setLeftPadding(10).setTopPadding(5)).setBaseGap(5);

                // A field belongs to a page only when its template number is in that page's
                // _fieldIndexes; fields listed on no page are never printed in this branch.
                List<EntryField> pageFields = getReportFieldStream(library).filter(t -> p._fieldIndexes.contains(t.getNumber()))
                        .map(t -> entry.getField(t.getNumber())).filter(Objects::nonNull)
                        .filter(this::isVisibleField).collect(Collectors.toList());

                // Matches pages by identity (==) with the page returned for the link's master
                // library, and drops links whose stored choice is "none". For example, a map entry
                // of "none" for a template UUID removes that table from its page and also removes
                // its weight in the empty-page check.
                List<FieldTemplate> pageLinks = masterLinkTemplates.stream().filter(t -> pages.getPageForMasterLibrary(t.getLibUUID()) == p)
                        .filter(t -> !"none".equals(MapUtils.getString(linkedReportTemplates, t.getUuid(), "default"))).collect(Collectors.toList());

                // Pages with no visible fields and no master-link tables get no cell and no title.
                if (pageFields.size() > 0 || pageLinks.size() > 0) {
                    pageFields.forEach(f -> addFieldValue(pageList, f));
                    list.add(cmp.hListCell(cmp.verticalList(cmp.text(p.getTitle()).setStyle(createPageTitleStyle()).setHorizontalTextAlignment(pageTitleAlignment), pageList).setStyle(stl.style().setRightPadding(10))).heightFixedOnTop());
                    if (pagePosition == Orientation.VERTICAL) {
                        list.newFlowRow();
                    }
                }

                // The tables are appended to the same pageList builder already placed in the page
                // cell, after that page's fields.
                pageLinks.forEach(t -> attachMasterLinkEntries(pageList, entry, t));
            });

            // Single-page layouts use addTitle and this branch uses addSummary; both are printed
            // once per subreport.
            report.addSummary(list);
        }
        return report;
    }

    /**
     * Adds nothing when the template's stored choice is "none". Otherwise it loads, synchronously
     * and with default sort options, the master-library entries whose link field references this
     * entry, and appends a table titled "master library title / link field title" on its own row.
     */
    private void attachMasterLinkEntries(HorizontalListBuilder list, Entry entry, FieldTemplate masterTemplate) {
        String linkedReportId = MapUtils.getString(linkedReportTemplates, masterTemplate.getUuid(), "default");
        if ("none".equals(linkedReportId)) {
            return;
            }

        LocalLibrary masterLibrary = Database.DB.libraries().get(masterTemplate.getLibUUID());
        List<Entry> entries;

        try {
            entries = new LoadRelatedEntriesService(masterLibrary.getUuid(), masterTemplate, entry.getUUID(), new SortOptions(), null).loadSync();
        } catch (ExecutionException | InterruptedException e) {
            // Both checked failures of the synchronous load are rethrown unchecked, so a failed
            // load aborts building the whole report.
            throw new RuntimeException(e);
        }

        list.add(createTableSubreport(masterLibrary.getTitle() + " / " + masterTemplate.getTitle(), masterLibrary, entries, linkedReportId));
        list.newRow();
    }

    /**
     * A field is printed only if its controller reports it visible and, unless displayEmptyFields
     * is set, its value is non-empty.
     */
    private boolean isVisibleField(EntryField field) {
        return field.getTemplate().getController().isVisible(field) && (displayEmptyFields || !field.isEmptyValue());
    }

    /**
     * The label uses the field-label font and color and a fixed column width; an empty value
     * becomes a filler so the label still has a partner component in the row.
     */
    private void addFieldValue(HorizontalListBuilder list, EntryField field) {
        StyleBuilder textStyle = ReportStyleHelper.textStyle(this.fieldLabelFont, this.fieldLabelColor);
        TextFieldBuilder<String> fieldLabel = cmp.text(field.getTemplate().getTitle()).setFixedColumns(fieldTitleColumnSize).setStyle(textStyle);

        ComponentBuilder fieldValue = field.isEmptyValue() ? cmp.filler() : createFieldValueComponent(field);

        if (fieldTitlePosition == ReportFieldTitlePosition.LEFT) {
            list.add(fieldLabel, fieldValue);
        } else if (fieldTitlePosition == ReportFieldTitlePosition.TOP) {
            list.add(cmp.verticalList().add(fieldLabel, fieldValue));
        } else if (fieldTitlePosition == ReportFieldTitlePosition.BOTTOM) {
            list.add(cmp.verticalList().add(fieldValue, fieldLabel));
        }

        // Each field ends its own row, so the next field never shares a line with it.
        list.newRow();
    }

    /**
     * Dispatches on the controller's class with instanceof in this order, so a controller matching
     * several checks gets the first branch; anything unmatched falls back to plain text.
     */
    private ComponentBuilder createFieldValueComponent(EntryField field) {
        if (field.getController() instanceof ImageFieldController) {
            return createImageFieldComponent(field);
        } else if (field.getController() instanceof BarcodeFieldController) {
            return createBarcodeFieldComponent(field);
        } else if (field.getController() instanceof LinkToEntryFieldController) {
            return createLinkToEntryComponent(field);
        } else if (field.getController() instanceof ColorFieldController) {
            return createColorFieldComponent(field);
        } else if (field.getController() instanceof EmbeddedObjectFieldController) {
            return createEmbeddedFieldComponent(field);
        } else  {
            return createTextFieldComponent(field);
        }
    }

    /**
     * The field type's report formatter may change the value style before the string value is
     * rendered with it.
     */
    private TextFieldBuilder<String> createTextFieldComponent(EntryField field) {
        StyleBuilder style = ReportStyleHelper.textStyle(this.fieldValueFont, this.fieldValueColor);
        field.getController().getReportFormatter(field.getTemplate()).customizeValueStyle(style);
        return cmp.text(field.getController().getStringValue(field)).setStyle(style);
    }

    /**
     * "names" prints the linked titles as text. Any other choice looks up the target library from
     * the template and renders the linked entries as a table subreport with no title.
     */
    private ComponentBuilder createLinkToEntryComponent(EntryField field) {
        String linkedReportId = MapUtils.getString(linkedReportTemplates, field.getTemplate().getUuid(), "default");
        if ("names".equals(linkedReportId)) {
            return createTextFieldComponent(field);
        } else {
            LocalLibrary slaveLibrary = Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(field.getTemplate()));
            List<Entry> entries = ((LinkToEntryFieldController) field.getController()).getEntries(field, slaveLibrary.getUuid());
            return createTableSubreport(null, slaveLibrary, entries, linkedReportId);
        }
    }

    /**
     * "default" builds a template from the library's default display fields. Another id is loaded
     * from that library's stored templates and cast to TableReportTemplate, and if the load
     * returns null the default template is built instead. A loaded template has its title replaced
     * by the given one, which is null for link-to-entry tables.
     */
    private SubreportBuilder createTableSubreport(String title, LocalLibrary slaveLibrary, List<Entry> entries, String reportTemplateId) {
        TableReportTemplate tableReportTemplate = null;
        if (!"default".equals(reportTemplateId)) {
            tableReportTemplate = (TableReportTemplate) new ReportTemplatesStorage(slaveLibrary.getUuid()).loadById(reportTemplateId);
            if (tableReportTemplate != null) {
                tableReportTemplate.titleProperty().set(title);
            }
        }

        if (tableReportTemplate == null) {
            tableReportTemplate = new TableReportTemplate(title, false,
                    TableReportTemplate.getDefaultDisplayFields(slaveLibrary)
                            .stream().map(FieldTemplate::getNumber).collect(Collectors.toList()));
        }
        // Page numbers are switched off because the table is printed inside a card rather than as
        // its own document.
        tableReportTemplate.setDisplayPageNumber(false);
        JasperReportBuilder report = tableReportTemplate.createReportBuilder(slaveLibrary, entries);

        // The table's data source is set here from its own report fields and the given entries;
        // the outer report only supplies a single empty record.
        report.setDataSource(tableReportTemplate.createDataSource(
                tableReportTemplate
                        .getReportFieldStream(slaveLibrary).collect(Collectors.toList()), entries));

        return cmp.subreport(report);
    }

    /**
     * Each display URL is loaded through the image cache; URLs that yield no image are skipped.
     * Images keep their real size, are left aligned, and wrap in a flow list with a 5-unit gap.
     */
    private ComponentBuilder createImageFieldComponent(EntryField field) {
        ImageFieldController imageFieldController = (ImageFieldController) field.getController();
        List<String> imageURLs = imageFieldController.getDisplayImageURLs(field);
        HorizontalListBuilder list = cmp.horizontalFlowList().setGap(5);
        imageURLs.forEach(url -> {
            java.awt.Image bitmap = ImageUtils.loadCached(url);
            if (bitmap != null) {
                ImageBuilder image = cmp.image(bitmap)
                        .setHorizontalImageAlignment(HorizontalImageAlignment.LEFT)
                        .setImageScale(ImageScale.REAL_SIZE)
                        .setStyle(stl.style().setBottomPadding(5));
                list.add(image);
            }
        });
        return list;
    }

    /**
     * QR codes are forced to 60 by 60 with no margin, while other barcode types get a height of 40
     * and keep their own width. If the controller returns no builder, the raw string is printed
     * with the value style.
     */
    private ComponentBuilder createBarcodeFieldComponent(EntryField field) {
        BarcodeFieldController controller = (BarcodeFieldController) field.getController();
        String fieldStringValue = controller.getStringValue(field);

        AbstractBarcodeBuilder barcodeBuilder = controller.createBarcodeBuilderForReport(
                field.getTemplate(), new ValueExpression<>(fieldStringValue));

        if (barcodeBuilder != null) {
            if (barcodeBuilder instanceof QrCodeBuilder) {
                barcodeBuilder.setWidth(60).setHeight(60);
                ((QrCodeBuilder) barcodeBuilder).setMargin(0);
            } else {
                barcodeBuilder.setHeight(40);
            }

            // Wrapping the barcode in a one-cell xy list at 0,0 places it at the fixed size set
            // above.
            return cmp.xyList(cmp.xyListCell(0, 0, barcodeBuilder));
        } else {
            StyleBuilder style = ReportStyleHelper.textStyle(this.fieldValueFont, this.fieldValueColor);
            return cmp.text(fieldStringValue).setStyle(style);
        }
    }

    /**
     * Draws a 16 by 16 swatch of the field color, transparent when the field has no color,
     * followed by the field's text value 5 units away.
     */
    private ComponentBuilder createColorFieldComponent(EntryField field) {
        Color color = ((ColorFieldController)field.getController()).getColorValue(field);
        ImageBuilder image = cmp.image(ColorUtils.createColorRect(color != null ? color : Color.TRANSPARENT, 16, 16))
                .setFixedDimension(16, 16);

        TextFieldBuilder<String> textComponent = createTextFieldComponent(field);

        return cmp.horizontalList(image, textComponent).setGap(5);
    }

    /**
     * For every embedded object, prints its title, then one line per property other than the name
     * property, written as two spaces, the property title, a colon and the value. Objects follow
     * each other on separate rows.
     */
    private ComponentBuilder createEmbeddedFieldComponent(EntryField field) {
        HorizontalListBuilder list = cmp.horizontalList().setGap(5);
        List<EmbeddedObjectFieldController.EmbeddedObject> objects = ((EmbeddedObjectFieldController)field.getController()).getObjectsWithProperties(field);

        for (EmbeddedObjectFieldController.EmbeddedObject object : objects) {
            StyleBuilder style = ReportStyleHelper.textStyle(this.fieldValueFont, this.fieldValueColor);
            field.getController().getReportFormatter(field.getTemplate()).customizeValueStyle(style);

            TextFieldBuilder<String> titleComponent = cmp.text(object.getTitle()).setStyle(style);
            // A row break is added only when the list already holds cells, so the first object
            // title is not preceded by an empty row.
            if (list.getList().getListCells().size() > 0) {
                list.newRow();
            }
            list.add(titleComponent);

            List<EntryField> properties = object.getProperties().stream().filter(p -> p.getTemplate().getUsage() != FieldUsage.EMBEDDED_OBJECT_NAME).collect(Collectors.toList());
            if (properties.size() > 0) {
                HorizontalListBuilder properiesList = cmp.horizontalList();

                StyleBuilder objectPropertiesStyle = ReportStyleHelper.textStyle(this.fieldValueFont, this.fieldValueColor);
                properties.forEach(p -> {
                    properiesList.add(cmp.text("  " + p.getTemplate().getTitle() + ": " + p.getController().getStringValue(p))).setStyle(objectPropertiesStyle);
                    properiesList.newRow();
                });
                list.newRow();
                list.add(properiesList);
            }
        }
        return list;
    }

    // One empty record, so the detail band holding the per-entry subreports is printed once
    @Override
    public JRDataSource createDataSource(List<FieldTemplate> fields, List<Entry> entries) {
        return new JREmptyDataSource(1);
    }

    /**
     * Uses the page-label font and color with 10 units of padding left and right and 5 below, and
     * is applied to each page title in multi-page cards.
     */
    public StyleBuilder createPageTitleStyle() {
        return ReportStyleHelper.textStyle(this.pageLabelFont, this.pageLabelColor).setLeftPadding(10).setRightPadding(10).setBottomPadding(5);
    }

    /**
     * The resource path of the 16-pixel list icon shown for this report type.
     */
    @Override
    public String getIconId() {
        return "/images/toolbar/list-16.png";
    }
}
