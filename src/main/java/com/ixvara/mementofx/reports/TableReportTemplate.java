/*
 * Describes a table-style report and builds it with DynamicReports. Table-wide styling (title font
 * and colours, cell font, border, even-row shading), per-field column properties, aggregation
 * subtotals and grouping field numbers are kept on the instance. They are saved and restored
 * through toJson and parseJson on top of the base template's JSON, and edited through the FXML
 * config view, whose controller receives this instance. createReportBuilder turns each report
 * field into a column chosen by its controller type, adds groups and ascending sorts for grouped
 * text columns, and collects aggregations. Only after all columns exist does it add subtotals,
 * then title, column, title-row and even-row styles.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.controllers.SimpleReportTableConfigController;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.BarcodeFieldController;
import com.ixvara.mementofx.fields.ColorFieldController;
import com.ixvara.mementofx.fields.FieldControllerBase;
import com.ixvara.mementofx.fields.FieldUsage;
import com.ixvara.mementofx.fields.ImageFieldController;
import com.ixvara.mementofx.reports.formatters.ColorColumnExpression;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.ImageColumnExpression;
import com.ixvara.mementofx.reports.styles.BarcodeColumnProperties;
import com.ixvara.mementofx.reports.styles.BorderStyle;
import com.ixvara.mementofx.reports.styles.ColorColumnProperties;
import com.ixvara.mementofx.reports.styles.ColumnPropertiesBase;
import com.ixvara.mementofx.reports.styles.ImageColumnProperties;
import com.ixvara.mementofx.reports.styles.TextColumnProperties;
import com.ixvara.mementofx.utils.ClassUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.FXMLLoaderHelper;
import com.ixvara.mementofx.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import javax.annotation.Nullable;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.base.DRField;
import net.sf.dynamicreports.report.base.DRSubtotal;
import net.sf.dynamicreports.report.builder.barcode.AbstractBarcodeBuilder;
import net.sf.dynamicreports.report.builder.column.ColumnBuilder;
import net.sf.dynamicreports.report.builder.column.Columns;
import net.sf.dynamicreports.report.builder.column.ComponentColumnBuilder;
import net.sf.dynamicreports.report.builder.column.TextColumnBuilder;
import net.sf.dynamicreports.report.builder.component.Components;
import net.sf.dynamicreports.report.builder.component.HorizontalListBuilder;
import net.sf.dynamicreports.report.builder.component.ImageBuilder;
import net.sf.dynamicreports.report.builder.component.TextFieldBuilder;
import net.sf.dynamicreports.report.builder.component.VerticalListBuilder;
import net.sf.dynamicreports.report.builder.datatype.DataTypes;
import net.sf.dynamicreports.report.builder.group.ColumnGroupBuilder;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.builder.subtotal.AggregationSubtotalBuilder;
import net.sf.dynamicreports.report.constant.Calculation;
import net.sf.dynamicreports.report.constant.HorizontalImageAlignment;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.ImageScale;
import net.sf.dynamicreports.report.constant.Position;
import net.sf.dynamicreports.report.constant.SubtotalPosition;
import net.sf.dynamicreports.report.constant.VerticalTextAlignment;
import net.sf.dynamicreports.report.definition.expression.DRIValueFormatter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import static net.sf.dynamicreports.report.builder.DynamicReports.asc;
import static net.sf.dynamicreports.report.builder.DynamicReports.cmp;
import static net.sf.dynamicreports.report.builder.DynamicReports.field;
import static net.sf.dynamicreports.report.builder.DynamicReports.grp;
import static net.sf.dynamicreports.report.builder.DynamicReports.sbt;
import static net.sf.dynamicreports.report.builder.DynamicReports.stl;
import static org.apache.commons.lang3.EnumUtils.getEnum;

/**
 * Adds table layout on top of SimpleReportTemplateBase; every setting below starts with the
 * default shown and is replaced by the setters or by parseJson.
 */
public class TableReportTemplate extends SimpleReportTemplateBase {
    private Font columnTitleFont = Font.font("Roboto", FontWeight.BOLD, 12);
    private Color columnTitleColor = Color.BLACK;
    private Color columnTitleBackground = Color.rgb(220,220,220);
    private HorizontalTextAlignment horizontalColumnTitleAlignment = HorizontalTextAlignment.CENTER;
    private VerticalTextAlignment verticalColumnTitleAlignment = VerticalTextAlignment.MIDDLE;

    private Font cellFont = Font.font("Roboto", FontWeight.NORMAL, 12);
    private Color cellColor = Color.BLACK;
    private BorderStyle borderStyle = BorderStyle.SOLID;
    /**
     * Read only in createReportBuilder, where false skips both the even-row highlight and the
     * evenRowColor style.
     */
    private boolean highlightEvenRows = true;
    private Color evenRowColor = Color.rgb(240,240,240);

    /**
     * Keyed by field number (FieldTemplate.getNumber()); the stored subclass decides which column
     * builder can use it, since getColumnProperty ignores an entry of a non-matching class.
     */
    private ObservableMap<Integer, ColumnPropertiesBase> columnPropertiesMap = FXCollections.observableHashMap();
    /**
     * Each item points at a field by number; createReportBuilder only matches items against fields
     * that became text columns, so items on image, colour or displayed-barcode fields yield no
     * subtotal.
     */
    private ObservableList<AggregationItem> aggregationItems = FXCollections.observableArrayList();
    /**
     * Field numbers whose text columns become report groups; getGroupsFields hands out this same
     * list, so callers edit it in place.
     */
    private List<Integer> groupsFields = new ArrayList<>();

    public TableReportTemplate() {
        super();
    }

    public TableReportTemplate(String title, boolean favorites, Collection<Integer> fields) {
        super(title, favorites, fields);
    }

    public Font getColumnTitleFont() {
        return columnTitleFont;
    }

    public void setColumnTitleFont(Font columnTitleFont) {
        this.columnTitleFont = columnTitleFont;
    }

    public Color getColumnTitleColor() {
        return columnTitleColor;
    }

    public void setColumnTitleColor(Color columnTitleColor) {
        this.columnTitleColor = columnTitleColor;
    }

    public Color getColumnTitleBackground() {
        return columnTitleBackground;
    }

    public void setColumnTitleBackground(Color columnTitleBackground) {
        this.columnTitleBackground = columnTitleBackground;
    }

    public Font getCellFont() {
        return cellFont;
    }

    public void setCellFont(Font cellFont) {
        this.cellFont = cellFont;
    }

    public Color getCellColor() {
        return cellColor;
    }

    public void setCellColor(Color cellColor) {
        this.cellColor = cellColor;
    }

    public BorderStyle getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(BorderStyle borderStyle) {
        this.borderStyle = borderStyle;
    }

    public HorizontalTextAlignment getHorizontalColumnTitleAlignment() {
        return horizontalColumnTitleAlignment;
    }

    public void setHorizontalColumnTitleAlignment(HorizontalTextAlignment horizontalColumnTitleAlignment) {
        this.horizontalColumnTitleAlignment = horizontalColumnTitleAlignment;
    }

    public VerticalTextAlignment getVerticalColumnTitleAlignment() {
        return verticalColumnTitleAlignment;
    }

    public void setVerticalColumnTitleAlignment(VerticalTextAlignment verticalColumnTitleAlignment) {
        this.verticalColumnTitleAlignment = verticalColumnTitleAlignment;
    }

    public boolean isHighlightEvenRows() {
        return highlightEvenRows;
    }

    public void setHighlightEvenRows(boolean highlightEvenRows) {
        this.highlightEvenRows = highlightEvenRows;
    }

    public Color getEvenRowColor() {
        return evenRowColor;
    }

    public void setEvenRowColor(Color evenRowColor) {
        this.evenRowColor = evenRowColor;
    }

    public List<Integer> getGroupsFields() {
        return groupsFields;
    }

    @Override
    public Node createReportConfigNode(LocalLibrary library, Scene scene) {
        // The controller's init gets this template, so changes made in the config view are written
        // straight into this instance.
        FXMLLoaderHelper<SimpleReportTableConfigController> helper = new FXMLLoaderHelper<>("/views/simple_report_table.fxml");
        helper.getController().init(library, this);
        return new AnchorPane(helper.getLayout());
    }

    @Override
    public JSONObject toJson() {
        // Base keys first, then the table keys; parseJson reads exactly these names, so a key
        // renamed on one side must be renamed on the other.
        JSONObject jsonObject = super.toJson();
        jsonObject.put("column_title_font", JsonUtils.fontToJson(columnTitleFont));
        // Colours are stored as ints via ColorUtils.colorToInt and restored by
        // ColorUtils.colorFromInt in parseJson.
        jsonObject.put("column_title_color", ColorUtils.colorToInt(columnTitleColor));
        jsonObject.put("column_title_background", ColorUtils.colorToInt(columnTitleBackground));

        jsonObject.put("cell_font", JsonUtils.fontToJson(cellFont));
        jsonObject.put("cell_color", ColorUtils.colorToInt(cellColor));
        // Enums are stored by name() and read back with valueOf, which throws
        // IllegalArgumentException for a name the enum no longer has.
        jsonObject.put("border_style", borderStyle.name());
        jsonObject.put("horizontal_column_title_alignment", horizontalColumnTitleAlignment.name());
        jsonObject.put("vertical_column_title_alignment", verticalColumnTitleAlignment.name());
        jsonObject.put("highlight_even_rows", highlightEvenRows);
        jsonObject.put("even_row_color", ColorUtils.colorToInt(evenRowColor));

        JSONObject columnPropJson = new JSONObject();
        // JSON object keys are strings, so field number 7 is written under "7" and parseJson turns
        // it back with Integer.parseInt.
        columnPropertiesMap.forEach((integer, properties) -> columnPropJson.put(String.valueOf(integer), properties.toJson()));
        jsonObject.put("column_properties", columnPropJson);
        jsonObject.put("groups", groupsFields);

        // The "aggregations" key is written only when there is at least one item; parseJson reads
        // it with optJSONArray, so its absence is accepted.
        if(aggregationItems.size() > 0){
            JSONArray aggregationJson = new JSONArray();
            for(AggregationItem a : aggregationItems)
                aggregationJson.put(a.toJson());
            jsonObject.put("aggregations", aggregationJson);
        }
        return jsonObject;
    }

    @Override
    protected void parseJson(JSONObject jsonObject) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        // Base fields are restored first; every table key except "aggregations" is read with a
        // getX call, which throws JSONException when the key is missing.
        super.parseJson(jsonObject);
        columnTitleFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("column_title_font"));
        columnTitleColor = ColorUtils.colorFromInt(jsonObject.getInt("column_title_color"));
        columnTitleBackground = ColorUtils.colorFromInt(jsonObject.getInt("column_title_background"));

        cellFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("cell_font"));
        cellColor = ColorUtils.colorFromInt(jsonObject.getInt("cell_color"));
        borderStyle = BorderStyle.valueOf(jsonObject.getString("border_style"));
        horizontalColumnTitleAlignment = HorizontalTextAlignment.valueOf(jsonObject.getString("horizontal_column_title_alignment"));
        verticalColumnTitleAlignment = VerticalTextAlignment.valueOf(jsonObject.getString("vertical_column_title_alignment"));
        highlightEvenRows = jsonObject.getBoolean("highlight_even_rows");
        evenRowColor = ColorUtils.colorFromInt(jsonObject.getInt("even_row_color"));

        JSONObject columnPropJson = jsonObject.getJSONObject("column_properties");
        // Entries are put into the existing map, so a number already present is replaced and other
        // entries stay.
        for(String n : columnPropJson.keySet())
            columnPropertiesMap.put(Integer.parseInt(n), ColumnPropertiesBase.fromJson(columnPropJson.getJSONObject(n)));

        // Group field numbers are filled into the existing groupsFields list rather than a new
        // one.
        JsonUtils.jsonArrayToIntArray(jsonObject.getJSONArray("groups"), groupsFields);

        JSONArray aggregationJson = jsonObject.optJSONArray("aggregations");
        if(aggregationJson != null){
            for(int i = 0; i < aggregationJson.length(); ++i)
                aggregationItems.add(AggregationItem.fromJson(aggregationJson.getJSONObject(i)));
        }
    }

    @Override
    public String getIconId() {
        return "/images/toolbar/icons8-data-grid-16.png";
    }

    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary library, List<Entry> entries) {
        // The base builder is extended here; columns, groups, subtotals and styles below are added
        // to it.
        JasperReportBuilder report = super.createReportBuilder(library, entries);
        // Groups are collected so that group-header or group-footer subtotals can later be
        // attached to each of them.
        List<ColumnGroupBuilder> groups = new ArrayList<>();
        // Subtotals need the column builders, which exist only after the loop below, so matching
        // aggregations are gathered first and turned into subtotals afterwards.
        List<AggregationColumn> aggregationColumns = new ArrayList<>();
        // Columns are added in the order of the report field stream, which sets their
        // left-to-right order.
        getReportFieldStream(library).forEach(f -> {
            ColumnBuilder column = createReportColumn(f);
            report.addColumn(column);

            // Grouping, sorting and aggregation apply only to text columns; component columns
            // (colour, image, displayed barcode) take the else branch.
            if(column instanceof TextColumnBuilder){
                // The group and an ascending sort on the same column keep rows with equal values
                // together under one group header.
                if(groupsFields.contains(f.getNumber())) {
                    ColumnGroupBuilder group = createReportGroup((TextColumnBuilder) column);
                    report.addGroup(group);
                    groups.add(group);
                    report.addSort(asc((TextColumnBuilder) column));
                }

                // Several aggregation items may target the same field; each becomes its own
                // AggregationColumn and later its own subtotal.
                aggregationItems.stream().filter(a -> a.fieldNumber == f.getNumber()).forEach(a -> {
                    // The formatter is requested with null properties, so subtotal values use the
                    // field formatter's default rather than any column-specific setting.
                    aggregationColumns.add(new AggregationColumn(a, (TextColumnBuilder) column, f.getController().getReportFormatter(f).getValueFormatter(null)));
                });
            } else if(column instanceof ComponentColumnBuilder)
                report.addField(f.getTitle(), f.getController().getReportFormatter(f).getType());
        });

        //subtotals
        aggregationColumns.forEach(p -> {
            // Report-level positions give one subtotal; group header or footer positions give one
            // per group, e.g. two grouped fields and one footer sum give two subtotals, and with
            // no groups such an item adds nothing.
            if(p.aggregation.position != SubtotalPosition.GROUP_FOOTER && p.aggregation.position != SubtotalPosition.GROUP_HEADER){
                report.getReport().addSubtotal(createReportAggregation(p, null));
            } else
                groups.forEach(g -> {
                    report.getReport().addSubtotal(createReportAggregation(p, g));
                });
        });

        // A title band is added only when the template has a title.
        if(getTitle() != null){
            report.addTitle(Components.text(getTitle()).setStyle(createTitleStyle()));
        }

        report.setColumnStyle(defaultColumnValueStyle());

        // Header cells use padding 2, the chosen border pen, both title alignments and the title
        // background, forced to bold.
        StyleBuilder columnTitleStyle = ReportStyleHelper.textStyle(columnTitleFont, columnTitleColor).setPadding(2)
                .setBorder(borderStyle.getPenBuilder())
                .setTextAlignment(horizontalColumnTitleAlignment, verticalColumnTitleAlignment)
                .setBackgroundColor(ReportStyleHelper.getAwtColor(columnTitleBackground))
                .bold();
        report.setColumnTitleStyle(columnTitleStyle);

        if(highlightEvenRows) {
            report.highlightDetailEvenRows();
            // Even detail rows get only a background colour; font and padding still come from the
            // column styles.
            report.setDetailEvenRowStyle(stl.simpleStyle().setBackgroundColor(ReportStyleHelper.getAwtColor(evenRowColor)));
        }
        // Every subtotal added above is rendered bold.
        report.setSubtotalStyle(stl.style().bold());

        return report;
    }

    /**
     * Cell font and colour with padding 2; used as the report-wide column style and as the
     * fallback for text and colour columns that have no properties.
     */
    public StyleBuilder defaultColumnValueStyle(){
        return ReportStyleHelper.textStyle(cellFont, cellColor).setPadding(2);
    }

    /**
     * Pairs an aggregation item with its built column and value formatter, so a subtotal can be
     * made later without the FieldTemplate.
     */
    private static class AggregationColumn {
        AggregationItem aggregation;
        TextColumnBuilder column;
        DRIValueFormatter<?, ?> formatter;

        public AggregationColumn(AggregationItem aggregation, TextColumnBuilder column, DRIValueFormatter<?, ?> formatter) {
            this.aggregation = aggregation;
            this.column = column;
            this.formatter = formatter;
        }
    }

    /**
     * Builds one aggregation subtotal at the item's position; finalGroup is null for report-level
     * positions and set for group-position ones.
     */
    public DRSubtotal<Object> createReportAggregation(AggregationColumn aggregationColumn, ColumnGroupBuilder finalGroup) {
        AggregationItem a = aggregationColumn.aggregation;
        AggregationSubtotalBuilder<Object> builder = sbt.aggregate(aggregationColumn.column, a.calculation)
                .setPosition(a.position);

        // The formatter may be null when the field formatter returns none; the library's own
        // formatting then applies.
        if(aggregationColumn.formatter != null){
            builder.setValueFormatter((DRIValueFormatter<?, ? super Object>) aggregationColumn.formatter);
        }

        if(finalGroup != null)
            builder.setGroup(finalGroup);

        // The label and its position are set only for a non-empty title, so titlePosition has no
        // effect when the title is empty or null.
        if(StringUtils.isNotEmpty(a.title)) {
            builder.setLabel(a.title);
            builder.setLabelPosition(a.titlePosition);
        }

        return builder.build();
    }

    /**
     * Groups on the column's own values; the caller also adds an ascending sort on the same
     * column.
     */
    public ColumnGroupBuilder createReportGroup(TextColumnBuilder column){
        return grp.group(column);
    }

    /**
     * Image, colour and barcode controllers get component-style columns; any other controller
     * falls through to a plain text column.
     */
    public ColumnBuilder createReportColumn(FieldTemplate f) {
        FieldControllerBase controller = f.getController();
        if(controller instanceof ImageFieldController){
            return createReportImageColumn(f);
        } else if(controller instanceof ColorFieldController){
            return createReportColorColumn(f);
        } else if(controller instanceof BarcodeFieldController){
            return createReportBarcodeColumn(f);
        }
        return createReportTextColumn(f);
    }

    /**
     * Builds a horizontal row of a colour swatch image followed by an optional text of the field
     * value.
     */
    private ColumnBuilder createReportColorColumn(FieldTemplate f) {
        ColorColumnProperties columnProperty = getColumnProperty(ColorColumnProperties.class, f, false);

        // Without colour properties the swatch is 16 by 16, and the same size is passed to the
        // expression and fixed on the image.
        int width = columnProperty != null ? columnProperty.getColorWidth() : 16;
        int height = columnProperty != null ? columnProperty.getColorHeight() : 16;

        ImageBuilder imageBuilder = cmp.image(new ColorColumnExpression(f.getTitle(), width, height))
                .setHorizontalImageAlignment(HorizontalImageAlignment.CENTER)
                .setImageScale(ImageScale.CLIP)
                .setFixedDimension(width, height);

        // The RGB text shows by default; when turned off an empty text is still added so the row
        // keeps two components.
        boolean displayRGB = columnProperty == null || columnProperty.isDisplayColorRGB();
        TextFieldBuilder<String> colorTitleBuilder = displayRGB ? cmp.text(field(f.getTitle(), DataTypes.stringType())) : cmp.text("");
        HorizontalListBuilder listBuilder = cmp.horizontalList(imageBuilder, colorTitleBuilder);

        StyleBuilder columnStyle;
        if (columnProperty != null) {
            columnStyle = createTextColumnStyle(columnProperty);
            listBuilder.setWidth(columnProperty.getWidth());
        } else {
            columnStyle = defaultColumnValueStyle();
            // Without properties the column width is 10, the same fallback as text columns.
            listBuilder.setWidth(10);
        }
        listBuilder.setStyle(columnStyle);
        // The text component gets the same style as the row so its font and alignment follow the
        // column properties.
        colorTitleBuilder.setStyle(columnStyle);

        return Columns.componentColumn(f.getTitle(), listBuilder);
    }

    /**
     * Builds a cell style from column properties: their font and colour, padding 2, an optional
     * background and both cell alignments.
     */
    private StyleBuilder createTextColumnStyle(TextColumnProperties columnProperty){
        StyleBuilder columnStyle = ReportStyleHelper.textStyle(columnProperty.getCellFont(), columnProperty.getCellFontColor()).setPadding(2);
        if(columnProperty.getBackgroundColor() != null)
            columnStyle.setBackgroundColor(ReportStyleHelper.getAwtColor(columnProperty.getBackgroundColor()));
        columnStyle.setHorizontalTextAlignment(columnProperty.getHorizontalCellAlignment());
        columnStyle.setVerticalTextAlignment(columnProperty.getVerticalCellAlignment());
        return columnStyle;
    }

    /**
     * Builds a vertical list of image slots, each asking ImageColumnExpression for one image index
     * of the field.
     */
    private ColumnBuilder createReportImageColumn(FieldTemplate f) {
        ImageColumnProperties columnProperty = getColumnProperty(ImageColumnProperties.class, f, false);

        // Defaults without properties: 64 pixel images, five slots, aspect ratio not kept.
        int imageWidth = columnProperty != null ? columnProperty.getImageWidth() : 64;
        int imageHeight = columnProperty != null ? columnProperty.getImageHeight() : 64;
        int numberImages = columnProperty != null ? columnProperty.getMaxImages() : 5;
        boolean keepAspect = columnProperty != null ? columnProperty.isKeepAspectRatio() : false;

        VerticalListBuilder verticalList = cmp.verticalList()
                .setFixedWidth(imageWidth)
                .setGap(2);

        // One image component per slot: maxImages 3 gives components for indices 0, 1 and 2.
        for (int i = 0; i < numberImages; ++i) {
            ImageBuilder imageBuilder = cmp.image(new ImageColumnExpression(f.getTitle(), i))
                    .setImageScale(keepAspect ? ImageScale.REAL_HEIGHT : ImageScale.REAL_SIZE)
                    .setMinHeight(0);
            imageBuilder.setHorizontalImageAlignment(columnProperty != null ? columnProperty.getHorizontalCellAlignment() : HorizontalImageAlignment.CENTER);
            verticalList.add(imageBuilder);
        }

        // The padding and background style is applied only when the field has image properties;
        // otherwise the column keeps the report-wide style.
        StyleBuilder columnStyle = stl.style().setPadding(2);

        ComponentColumnBuilder column = Columns.componentColumn(f.getTitle(), verticalList);

        if (columnProperty != null) {
            if(columnProperty.getBackgroundColor() != null)
                columnStyle.setBackgroundColor(ReportStyleHelper.getAwtColor(columnProperty.getBackgroundColor()));
            column.setStyle(columnStyle);
        }
        return column;
    }

    /**
     * A barcode is drawn only when barcode properties exist and ask for it; otherwise, or when the
     * controller returns no barcode builder, the value is shown as a text column.
     */
    private ColumnBuilder createReportBarcodeColumn(FieldTemplate field) {
        BarcodeColumnProperties columnProperty = getColumnProperty(BarcodeColumnProperties.class, field, false);
        if(columnProperty != null && columnProperty.isDisplayBarcode()) {
            VerticalListBuilder verticalList = cmp.verticalList();
            // The barcode reads a String field named by the field title, matching the field
            // declared for component columns in createReportBuilder.
            AbstractBarcodeBuilder barcodeBuilder = ((BarcodeFieldController) field.getController()).createBarcodeBuilderForReport(field, new DRField<>(field.getTitle(), String.class));
            if (barcodeBuilder == null)
                return createReportTextColumn(field);

            barcodeBuilder.setHeight(columnProperty.getBarcodeHeight());
            // The text style from the properties is reused, with the barcode placed by its own
            // horizontal image alignment.
            StyleBuilder style = createTextColumnStyle(columnProperty).setHorizontalImageAlignment(columnProperty.getHorizontalBarcodeAlignment());
            barcodeBuilder.setStyle(style);
            verticalList.add(barcodeBuilder);

            ComponentColumnBuilder column = Columns.componentColumn(field.getTitle(), verticalList);
            column.setWidth(columnProperty.getWidth());
            return column;
        } else
            return createReportTextColumn(field);
    }

    /**
     * The column name and the data field name are both the field title, and its value type comes
     * from the field's report formatter.
     */
    @NotNull
    private TextColumnBuilder createReportTextColumn(FieldTemplate f) {
        IFieldReportFormatter reportFormatter = f.getController().getReportFormatter(f);
        TextColumnBuilder column = Columns.column(f.getTitle(), f.getTitle(), reportFormatter.getType());
        TextColumnProperties columnProperty = getColumnProperty(TextColumnProperties.class, f, false);
        StyleBuilder columnStyle;
        if (columnProperty != null) {
            columnStyle = createTextColumnStyle(columnProperty);
            column.setWidth(columnProperty.getWidth());
        } else {
            columnStyle = defaultColumnValueStyle();
            // Without text properties the column gets the default cell style and width 10.
            column.setWidth(10);
        }
        // The formatter adjusts the style after the base style is chosen, so its changes take
        // priority over the column properties.
        reportFormatter.customizeValueStyle(columnStyle);
        column.setStyle(columnStyle);

        // The properties, possibly null, are passed so the formatter can pick a value format from
        // them; no formatter is set when it returns null.
        DRIValueFormatter<?, ?> valueFormatter = reportFormatter.getValueFormatter(columnProperty);
        if(valueFormatter != null) {
            column.setValueFormatter(valueFormatter);
        }

        return column;
    }

    public ObservableMap<Integer, ColumnPropertiesBase> getColumnPropertiesMap() {
        return columnPropertiesMap;
    }

    /**
     * Returns the field's stored properties only when they are an instance of clazz; otherwise, if
     * create is true, a new clazz instance replaces the entry, else null. Colour and barcode
     * properties are passed where TextColumnProperties is expected, so a field holding
     * ColorColumnProperties also satisfies a TextColumnProperties request.
     */
    @Nullable
    public <T extends ColumnPropertiesBase> T getColumnProperty(Class<T> clazz, FieldTemplate field, boolean create){
        if(columnPropertiesMap.containsKey(field.getNumber())) {
            ColumnPropertiesBase property = columnPropertiesMap.get(field.getNumber());

            // A null value stored under the key falls through to the create step like a missing
            // key.
            if(property != null && clazz.isInstance(property))
                return (T) property;
        }

        //create new instance
        if(create){
            // Replacing the entry also drops any properties of another class stored for that field
            // number.
            T properties = ClassUtils.newSimpleInstance(clazz);
            columnPropertiesMap.put(field.getNumber(), properties);
            return properties;
        }

        return null;
    }

    public ObservableList<AggregationItem> getAggregationItems() {
        return aggregationItems;
    }

    /**
     * One subtotal request: the field number it applies to, an optional label with its position,
     * the calculation and where the subtotal is placed.
     */
    public static class AggregationItem {
        private int fieldNumber;
        private String title;
        /**
         * Not set by the constructor, so a new item labels on the left until changed.
         */
        private Position titlePosition = Position.LEFT;
        private Calculation calculation;
        private SubtotalPosition position;

        public AggregationItem(int fieldNumber, String title, Calculation calculation, SubtotalPosition position) {
            this.fieldNumber = fieldNumber;
            this.title = title;
            this.calculation = calculation;
            this.position = position;
        }

        JSONObject toJson(){
            return new JSONObject()
                    .put("field", fieldNumber)
                    .put("title", title)
                    .put("title_position", titlePosition.name())
                    .put("position", position)
                    .put("calculation", calculation.name());
        }

        /**
         * EnumUtils.getEnum returns null for an unknown name instead of throwing, unlike the
         * valueOf calls in parseJson.
         */
        public static AggregationItem fromJson(JSONObject json){
            AggregationItem aggrItem = new AggregationItem(
                    json.getInt("field"),
                    json.getString("title"),
                    getEnum(Calculation.class, json.getString("calculation")),
                    getEnum(SubtotalPosition.class, json.getString("position")));
            aggrItem.titlePosition = getEnum(Position.class, json.getString("title_position"));
            return aggrItem;
        }

        public int getFieldNumber() {
            return fieldNumber;
        }

        public void setFieldNumber(int fieldNumber) {
            this.fieldNumber = fieldNumber;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Calculation getCalculation() {
            return calculation;
        }

        public void setCalculation(Calculation calculation) {
            this.calculation = calculation;
        }

        public SubtotalPosition getPosition() {
            return position;
        }

        public void setPosition(SubtotalPosition position) {
            this.position = position;
        }

        public Position getTitlePosition() {
            return titlePosition;
        }

        public void setTitlePosition(Position titlePosition) {
            this.titlePosition = titlePosition;
        }
    }

    /**
     * Returns the library's fields in their natural order, keeping only those whose controller can
     * hold a value and whose usage is not NOT_USAGE.
     */
    public static List<FieldTemplate> getDefaultDisplayFields(LocalLibrary library){
        return ModelUtils.getFields(library.getUuid()).stream()
                .sorted()
                .filter(t -> t.getController().isCanHaveValue())
                .filter(t -> t.getUsage() != FieldUsage.NOT_USAGE)
                .collect(Collectors.toList());
    }
}
