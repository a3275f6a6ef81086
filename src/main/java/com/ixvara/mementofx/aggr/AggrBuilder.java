/*
 * Reads aggregation settings stored as JSON on field templates, orders them, and evaluates them
 * over a collection of entries, producing one display line per item after a leading entry-count
 * line. The constructor parses and sorts the items once. calc then creates a fresh accumulator per
 * item, feeds it that item's field from every entry, and formats the result with the item's title
 * and postfix. Functions come from a static registry keyed by code.
 */
package com.ixvara.mementofx.aggr;

import com.ixvara.mementofx.aggr.functions.AvgAggrFunction;
import com.ixvara.mementofx.aggr.functions.CountAggrFunction;
import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.aggr.functions.MaxAggrFunction;
import com.ixvara.mementofx.aggr.functions.MinAggrFunction;
import com.ixvara.mementofx.aggr.functions.SumAggrFunction;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class AggrBuilder {
    /**
     * Binds a parsed item to the template it came from; calc reads the field uuid, controller and
     * formats from that template.
     */
    public static class FieldAggrItem implements Comparable<FieldAggrItem> {
        AggrItem aggrItem;
        FieldTemplate template;

        public FieldAggrItem(int order) {
            aggrItem = new AggrItem();
            aggrItem.setLineNumber(order);
        }

        public FieldAggrItem(AggrItem aggrItem, FieldTemplate template) {
            this.aggrItem = aggrItem;
            this.template = template;
        }

        @Override
        public int compareTo(FieldAggrItem o) {
            return aggrItem.getLineNumber() != o.aggrItem.getLineNumber() ? aggrItem.getLineNumber() - o.aggrItem.getLineNumber() :
                    aggrItem.getAlign() - o.aggrItem.getAlign();
        }

        public AggrItem getAggrItem() {
            return aggrItem;
        }

        public FieldTemplate getTemplate() {
            return template;
        }

        public FieldAggrItem setAggrItem(AggrItem aggrItem) {
            this.aggrItem = aggrItem;
            return this;
        }

        public FieldAggrItem setTemplate(FieldTemplate template) {
            this.template = template;
            return this;
        }
    }

    /**
     * Collectors.toMap throws on a duplicate key, so every function needs a distinct code.
     */
    private final static Map<String, IAggrFunction> functionsMap = Stream.of(
            new SumAggrFunction(),
            new MaxAggrFunction(),
            new MinAggrFunction(),
            new AvgAggrFunction(),
            new CountAggrFunction()).collect(Collectors.toMap(IAggrFunction::getCode, f->f));

    private List<FieldAggrItem> aggrItems;

    /**
     * Templates with empty aggregation JSON are skipped. Each JSON array can yield several items
     * for one field, and the sort fixes the order that calc outputs.
     */
    public AggrBuilder(Collection<FieldTemplate> templates) {
        this.aggrItems = templates.stream()
                .filter(t -> !StringUtils.isEmpty(t.getAggrJson()))
                .flatMap(t -> Arrays.stream(ModelUtils.gson.fromJson(t.getAggrJson(), AggrItem[].class)).map(a-> new FieldAggrItem(a, t)))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * A null template yields an empty list.
     */
    public static List<IAggrFunction> listSupportedFunctions(FieldTemplate template) {
        return template != null ? functionsMap.values().stream().filter(f->f.isSupport(template.getController())).collect(Collectors.toList()):
                Collections.emptyList();
    }

    public static IAggrFunction<?> getFunctionByCode(String code) {
        return functionsMap.get(code);
    }

    public List<FieldAggrItem> getAggrItems() {
        return aggrItems;
    }

    public List<String> calc(Collection<Entry> entries) {
        ArrayList<String> result = new ArrayList<>();
        //показываем количество записей
        result.add(TextUtils.plural("entries.count", entries.size()));
        // Items whose function code is not registered are silently dropped.
        result.addAll(aggrItems.stream()
                .filter(a->functionsMap.containsKey(a.getAggrItem().getFunctionCode()))
                .map(a->{
                    IAggrFunction function = functionsMap.get(a.getAggrItem().getFunctionCode());
                    // Only count uses this filter; the other functions ignore the predicate.
                    Object accumObject = function.createAccumulateObject(a.getAggrItem().getFilterRule(a.template));
                    entries.stream().forEach(e->function.accumulate(accumObject, e.getField(a.template.getUuid())));

                    StringBuilder text = new StringBuilder();
                    if (!StringUtils.isEmpty(a.getAggrItem().getDisplayableTitle())) {
                        text.append(a.getAggrItem().getDisplayableTitle()).append(" ");
                    }
                    // Null means nothing was accumulated and shows as "--". Example: title
                    // "Total", value "12.5", postfix "kg" gives "Total 12.5 kg".
                    String value = function.getTextResult(accumObject, a.template, a.getAggrItem().getResultFormat());
                    if (value != null) {
                        text.append(value);
                    } else {
                        text.append("--");
                    }
                    if (!StringUtils.isEmpty(a.getAggrItem().getPostfix())) {
                        text.append(" ").append(a.getAggrItem().getPostfix());
                    }
                    return text.toString();
                }).collect(Collectors.toList()));
        return result;
    }
}
