/*
 * Builds a dashboard widget that shows one text result per configured aggregation over a library's
 * entries. createData loads the library's normal-status entries, recomputes any script fields the
 * functions use, and applies the widget's filter. It then runs each function whose field exists
 * and is visible, returning a list of AggrItem and text pairs. createView casts that list back and
 * lays out each pair as title, value and optional postfix labels, arranged horizontally,
 * vertically or one per page. Both methods read the options from the widget's JSON through
 * AggregationWidgetOptions.get.
 */
package com.ixvara.mementofx.widgets;

import com.google.gson.Gson;
import com.ixvara.memento.client3.model.EntryModel3;
import com.ixvara.mementofx.aggr.AggrBuilder;
import com.ixvara.mementofx.aggr.AggrItem;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.db.models.Widget;
import com.ixvara.mementofx.fields.ScriptFieldControllerBase;
import com.ixvara.mementofx.script.ScriptHelper;
import com.ixvara.mementofx.ui.theme.FontOptions;
import com.ixvara.mementofx.widgets.options.AggregationWidgetOptionsBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.apache.commons.lang3.StringUtils;

public class AggregationWidgetBuilder implements IWidgetBuilder {
    /**
     * Example: functions on field A (sum), field A (average) and field B (count), where A is a
     * script field and B is hidden by access rules, give calcFields [A] and a result of two pairs,
     * one for each function on A.
     */
    @Override
    public Object createData(Widget widget, LocalLibrary library) {
        AggregationWidgetOptions options = AggregationWidgetOptions.get(widget);

        LibraryAccessManager lac = new LibraryAccessManager(library);
        Map<String, FieldTemplate> fields = ModelUtils.getFieldsMap(library.getUuid());
        // Only entries with normal status are loaded, converted using the library's field
        // templates.
        List<Entry> entries = ModelUtils.entriesFromModels(Database.DB.entries(library.getUuid()).values(), fields.values(), EntryModel3.STATUS_NORMAL, library.getUuid());

        //regen calc fields
        List<FieldTemplate> calcFields = options.functions.stream()
                .map(f -> f.fieldId)
                .distinct()
                .map(fields::get)
                .filter(Objects::nonNull)
                .filter(f -> f.getController() instanceof ScriptFieldControllerBase)
                .collect(Collectors.toList());
        if (calcFields.size() > 0)
            new ScriptHelper().setCalcFields(calcFields, fields.values()).calc(entries);

        List<Entry> entriesFinal = filterEntries(fields, widget, entries);

        return options.functions.stream()
                .filter(f -> fields.containsKey(f.fieldId) && lac.isFieldVisible(fields.get(f.fieldId)))
                .map(f -> {
                    AggrItem aggrItem = f.getAggrItem();
                    IAggrFunction function = AggrBuilder.getFunctionByCode(aggrItem.getFunctionCode());
                    FieldTemplate field = fields.get(f.fieldId);
                    if (function != null){
                        // Each function gets its own accumulator, seeded with its filter rule for
                        // this field. Every filtered entry's value for the field is fed in once
                        // before the text result is formatted.
                        Object accumObject = function.createAccumulateObject(aggrItem.getFilterRule(field));
                        entriesFinal.stream().forEach(e -> function.accumulate(accumObject, e.getField(field.getUuid())));
                        return new Pair<>(aggrItem, function.getTextResult(accumObject, field, aggrItem.getResultFormat()));
                    }
                    // An unknown function code yields null, which is filtered out below, so the
                    // list can be shorter than options.functions.
                    return null;
                }).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public Node createView(Pane parent, Widget widget, Object data) {
        AggregationWidgetOptions options = AggregationWidgetOptions.get(widget);

        // Orientation ordinals are HORIZONTAL 0 and VERTICAL 1. Value 0 gives a wrapping FlowPane
        // with 5px gaps; any other value, including PAGES_FUNCTIONS (2), gives a VBox.
        Pane functionsPane = (options.functionsOrientation == Orientation.HORIZONTAL.ordinal())?
                    new FlowPane(Orientation.HORIZONTAL, 5, 5) :
                    new VBox();

        // data is expected to be the list of pairs returned by createData for this widget.
        List<Pair<AggrItem, String>> result = (List<Pair<AggrItem, String>>)data;
        result.stream().map(pair -> {
            Pane itemPane = createFunctionItemPane(options);
            if (StringUtils.isNotEmpty(pair.getKey().getDisplayableTitle())) {
                itemPane.getChildren().add(createFunctionTitleLabel(pair.getKey().getDisplayableTitle(), options.titleFont));
            }
            itemPane.getChildren().add(createValueTitleLabel(pair.getValue(), options.valueFont));
            if (StringUtils.isNotEmpty(pair.getKey().getPostfix())) {
                itemPane.getChildren().add(createFunctionTitleLabel(pair.getKey().getPostfix(), options.postfixFont));
            }
            return itemPane;
        }).forEach(itemPane -> functionsPane.getChildren().add(itemPane));

        // In page mode the item panes already built into the VBox are copied into a list and shown
        // one per page; the page factory returns the pane for the requested index.
        if (options.functionsOrientation == AggregationWidgetOptions.PAGES_FUNCTIONS){
            List<Node> nodes = new ArrayList<>(functionsPane.getChildren());
            Pagination pagination = new Pagination(nodes.size());
            pagination.getStyleClass().add("compact_pagination");
            pagination.setPageFactory(nodes::get);
            return pagination;
        }
        return functionsPane;
    }

    @Override
    public IWidgetOptionsBuilder getOptionsBuilder() {
        return new AggregationWidgetOptionsBuilder();
    }

    public static class AggregationWidgetOptions implements Serializable {
        /**
         * Placed after the HORIZONTAL (0) and VERTICAL (1) ordinals so that functionsOrientation
         * can also select pagination.
         */
        public static final int PAGES_FUNCTIONS = 2;

        public List<AggregationWidgetItem> functions = new ArrayList<>();

        public FontOptions titleFont;
        public FontOptions valueFont;
        public FontOptions postfixFont;
        /**
         * Both orientations are stored as ints: valueOrientation lays out the labels within one
         * item, and functionsOrientation arranges the items themselves.
         */
        public int valueOrientation = Orientation.HORIZONTAL.ordinal();
        public int functionsOrientation = Orientation.VERTICAL.ordinal();

        /**
         * An empty options string yields the defaults: no functions, horizontal items in a
         * vertical list, and null fonts.
         */
        public static AggregationWidgetOptions get(Widget widget){
            return StringUtils.isEmpty(widget.getOptions())? new AggregationWidgetOptions() :
                    new Gson().fromJson(widget.getOptions(), AggregationWidgetOptions.class);
        }
    }

    /**
     * Stored form of one configured function inside the widget options JSON. Gson writes these
     * fields by name, so renaming them would lose the values in saved widgets.
     */
    public static class AggregationWidgetItem implements Serializable{
        private String fieldId;
        private String _displayableTitle;
        private String _postfix;
        private String _functionCode;
        private String _functionResultFormat;
        private String filterRule;

        public AggregationWidgetItem() {
        }

        /**
         * Copies a function chosen in the options editor, keeping the field by uuid and the result
         * format as JSON.
         */
        public AggregationWidgetItem(AggrBuilder.FieldAggrItem item) {
            fieldId = item.getTemplate().getUuid();
            _displayableTitle = item.getAggrItem().getDisplayableTitle();
            _postfix = item.getAggrItem().getPostfix();
            _functionCode = item.getAggrItem().getFunctionCode();
            _functionResultFormat = item.getAggrItem().getResultFormatJson();
            filterRule = item.getAggrItem().getFilterRule();
        }

        public String getFieldId() {
            return fieldId;
        }

        public AggregationWidgetItem setFieldId(String fieldId) {
            this.fieldId = fieldId;
            return this;
        }

        /**
         * Builds a new AggrItem on every call, so changes to the returned item are not stored back
         * here.
         */
        public AggrItem getAggrItem() {
            AggrItem aggrItem = new AggrItem();
            aggrItem.setDisplayableTitle(_displayableTitle);
            aggrItem.setPostfix(_postfix);
            aggrItem.setFunctionCode(_functionCode);
            aggrItem.setResultFormatJson(_functionResultFormat);
            aggrItem.setFilterRule(filterRule);
            return aggrItem;
        }
    }

    private Pane createFunctionItemPane(AggregationWidgetOptions options){
        if (options.valueOrientation == Orientation.VERTICAL.ordinal()) {
            return new VBox();
        } else {
            HBox hBox = new HBox(5);
            hBox.setAlignment(Pos.BASELINE_LEFT);
            return hBox;
        }
    }

    /**
     * Used for both titles and postfixes. Without font options a grey 14px style is applied,
     * whereas value labels keep the default style.
     */
    private Label createFunctionTitleLabel(String text, FontOptions fontOptions)
    {
        Label label = new Label(text);
        if (fontOptions != null)
            fontOptions.apply(label);
        else
            label.setStyle("-fx-font-size:14; -fx-text-fill: #777777");
        return label;
    }

    private Label createValueTitleLabel(String text, FontOptions fontOptions) {
        Label label = new Label(text);
        if (fontOptions != null)
            fontOptions.apply(label);
        return label;
    }
}
