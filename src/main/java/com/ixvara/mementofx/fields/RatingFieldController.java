/*
 * Implements an integer star-rating field shown with the ControlsFX Rating control. The maximum
 * star count is kept in the template's real content and the default rating in its int content,
 * while each entry stores its rating as int content. Card views and list status views are disabled
 * Rating nodes. The edit node is a VBox whose first child is the Rating, and getRatingNode relies
 * on that layout for saving, validation, change listeners and setting values from code. The same
 * numeric value feeds sorting, aggregation, scripting, reports and an editable table column.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.ICalcValue;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.IntFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldContent;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.NumberFieldFilter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.reports.formatters.IntReportFormatter;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.RatingTableCell;
import com.ixvara.mementofx.utils.TableUtils;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.control.Rating;
import org.mozilla.javascript.Scriptable;

public class RatingFieldController extends FieldControllerBase
        implements IFieldDoubleValue,
        ICalcValue,
        IImportedField,
        IValidatedField {

    /**
     * Used whenever the template holds no positive maximum.
     */
    public static final int DEFAULT_MAX_RATING = 5;

    @Override
    public String getTitle() {
        return "field.type.rating";
    }

    @Override
    public String getCode() {
        return "ft_rating";
    }

    public int getMaxRating(FieldTemplate template) {
        // A stored maximum of 3.0 gives 3 stars, while null, 0 or a negative number gives 5;
        // fractions are truncated, so 4.9 gives 4.
        Double real = template.getContent().getRealContent();
        return real != null && real.intValue() > 0 ? real.intValue() : DEFAULT_MAX_RATING;
    }

    public void setMaxRating(FieldTemplate template, int rating) {
        // The maximum is stored as a double in the template's real content, so 7 becomes 7.0.
        template.getContent().setRealContent(Integer.valueOf(rating).doubleValue());
    }

    @Override
    public String getStringValue(EntryField field) {
        Integer rating = field.getContent().getIntContent();
        // An unset rating is shown as an empty string, not as 0.
        return rating != null ? String.valueOf(rating) : "";
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        return field.getContent().getIntContent() == null;
    }

    private int getRating(EntryField field) {
        // Unset ratings read as 0, so views, scripts and table cells show zero stars instead of
        // failing on null.
        return field.getContent().getIntContent() != null ? field.getContent().getIntContent() : 0;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Rating ratingNode = new Rating(getMaxRating(field.getTemplate()), getRating(field));
        // Disabled so the card view shows the rating without letting the user change it.
        ratingNode.setDisable(true);
        return new VBox(ratingNode);
    }

    @Override
    public Node createCardEdit(EntryField field, Pane parent) {
        return new VBox(new Rating(getMaxRating(field.getTemplate()), getRating(field)));
    }

    @Override
    public Control getControlForValidationDecorator(Node node) {
        return getRatingNode(node);
    }

    @Override
    public void saveCardEdit(Node node, EntryField field) {
        // The control's double rating is truncated to an int before it is stored, so 3.7 would be
        // saved as 3.
        field.getContent().setIntContent((int)getRatingNode(node).getRating());
    }

    @Override
    public boolean bindEditValidator(Node node, BooleanProperty property) {
        // Validation passes only while the rating is above 0, so an untouched control counts as
        // missing.
        property.bind(getRatingNode(node).ratingProperty().greaterThan(0));
        return true;
    }

    @Override
    public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
        getRatingNode(node).ratingProperty().addListener((observable, oldValue, newValue) -> {
            listener.call(field);
        });
    }

    private Rating getRatingNode(Node editNode) {
        // Assumes the node came from createCardEdit: a VBox whose first child is the Rating.
        return (Rating)((VBox)editNode).getChildren().get(0);
    }

    @Override
    public Node createListStatusView(EntryField field) {
        Rating ratingNode = new Rating(getMaxRating(field.getTemplate()), getRating(field));
        ratingNode.setDisable(true);
        ratingNode.getStyleClass().setAll("small_rating");
        return ratingNode;
    }

    @Override
    public int compare(EntryField field1, EntryField field2) {
        // ObjectUtils.compare treats null as less than any value, so unrated entries sort before
        // rated ones.
        return ObjectUtils.compare(field1.getContent().getIntContent(), field2.getContent().getIntContent());
    }

    @Override
    public Double getDoubleValue(EntryField field) {
        // Unset ratings become 0.0 here, while isEmptyValue still reports them as empty.
        return (double) getRating(field);
    }

    @Override
    public Format getDoubleValueTextFormat(FieldTemplate template) {
        return DecimalFormat.getIntegerInstance();
    }

    @Override
    public IFieldFilter getFilter() {
        return new NumberFieldFilter();
    }

    @Override
    public FieldContent createDefaultEmptyContent(FieldTemplate template) {
        FieldContent content = new FieldContent();
        // New entries start with the template's default rating, which createDefaultTemplateContent
        // sets to 0.
        content.setIntContent(template.getContent().getIntContent());
        return content;
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_CENTER;
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // Scripts see the rating as a double, which is 0.0 when unset.
        return getDoubleValue(field);
    }

    @Override
    public IFieldParser getFieldParser() {
        return new IntFieldParser();
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[] { FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_STATUS };
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        // The maximum offers 2 to 10 because IntStream.range excludes its end; the default value
        // offers 0 to 10 whatever maximum is chosen.
        FieldPropertiesBuilder builder = new FieldPropertiesBuilder()
                .add(new SingleChoiceFieldPropertyItem<>("maxRating", Integer.class, getMaxRating(template), o -> setMaxRating(template, o),
                        FXCollections.observableArrayList(IntStream.range(2, 11).boxed().collect(Collectors.toList())), new IntegerStringConverter()))

                .add(new SingleChoiceFieldPropertyItem<>("defaultValue", Integer.class, template.getContent().getIntContent(), o -> template.getContent().setIntContent(o),
                        FXCollections.observableArrayList(IntStream.range(0, 11).boxed().collect(Collectors.toList())), new IntegerStringConverter()))
                .addRequired(template)
                .addUnique(template)
                .addReadonly(template);

        addValidationProperty(builder, template);

        return builder.build();
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        content.setIntContent(0);
        return content;
    }

    @Override
    public void setCardEditValue(EntryField field, Node node, Object value) {
        // Numbers are truncated with intValue. Any other value goes through its text, and text
        // that is not a whole integer, such as "abc" or "2.5", gives 0.
        super.setCardEditValue(field, node, value);
        if (value != null) {
            getRatingNode(node).setRating(value instanceof Number ?
                    ((Number) value).intValue() :
                    NumberUtils.toInt(value.toString(), 0));
        }
        //не пришло значение - присваиваем ноль
        else {
            getRatingNode(node).setRating(0);
        }
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new IntReportFormatter();
    }

    @Override
    public boolean isSupportInnerExportValueFrom(FieldControllerBase type) {
        // Values can be taken over only from number, rating or script fields.
        return type instanceof NumberFieldController || type instanceof RatingFieldController || type instanceof ScriptFieldControllerBase;
    }

    @Override
    public FieldTableColumn<?> createTableColumn(FieldTemplate field, LocalLibrary library) {
        FieldTableColumn<Number> column = new FieldTableColumn<>(field);
        column.setCellValueFactory(param -> {
            // Each cell gets a new property seeded with the entry's rating, or 0 when unset. When
            // the cell changes it, the listener writes the new value back as an int through
            // TableUtils with the library.
            SimpleDoubleProperty property = new SimpleDoubleProperty(getRating(param.getValue().getField(field.getUuid())));
            property.addListener(TableUtils.createOnChangeListener(library, param, field,
                            (v, inst) -> inst.getContent().setIntContent(v.intValue())));

            return property;
        });
        // Every cell is built with the template's maximum as it stands when the cell is created.
        column.setCellFactory((param) ->  new RatingTableCell<>(getMaxRating(field)));
        return column;
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> function) {
        return true;
    }

}
