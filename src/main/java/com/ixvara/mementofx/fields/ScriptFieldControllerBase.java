/*
 * Abstract base for fields whose value is computed by a script. Subclasses supply the evaluator
 * and the check for whether a script refers to a given template. This class stores the calculation
 * options as JSON in the template's string content. A computed value may sit in the numeric real
 * content or in the string content, so emptiness and colour both look at both slots. Values show
 * as a wrapped, justified label. Unique and readonly are not offered, and every aggregation
 * function is accepted.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.aggr.functions.IAggrFunction;
import com.ixvara.mementofx.calc.CalcOptions;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.script.IScriptEvaluator;
import com.ixvara.mementofx.utils.ColorUtils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import org.apache.commons.lang3.StringUtils;

public abstract class ScriptFieldControllerBase extends FieldControllerBase implements IColoredField, ICalendarField {
    private static final Logger log = Logger.getLogger(ScriptFieldControllerBase.class.getName());

    public abstract IScriptEvaluator createEvaluator(FieldTemplate fieldTemplate);
    public CalcOptions getCalcOptions(FieldTemplate fieldTemplate) {
        // An empty or null string gives the overridable defaults from createDefaultCalcOptions.
        // Any other string is parsed as JSON with the shared Gson instance. setCalcOptions writes
        // the same JSON form back.
        return StringUtils.isEmpty(fieldTemplate.getContent().getStringContent()) ? createDefaultCalcOptions() : ModelUtils.gson.fromJson(fieldTemplate.getContent().getStringContent(), CalcOptions.class);
    }
    protected CalcOptions createDefaultCalcOptions() {
        return new CalcOptions();
    }

    protected void setCalcOptions(FieldTemplate fieldTemplate, CalcOptions calcOptions) {
        fieldTemplate.getContent().setStringContent(ModelUtils.gson.toJson(calcOptions));
    }

    @Override
    public boolean isEmptyValue(EntryField field) {
        // A value counts as empty only when there is no numeric result and the string result is
        // null or "".
        return field.getContent().getRealContent() == null && StringUtils.isEmpty(field.getContent().getStringContent());
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        Label label = new Label(getStringValue(field));
        label.setWrapText(true);
        label.setTextAlignment(TextAlignment.JUSTIFY);
        label.setStyle("-fx-font-size:14;");
        return label;
    }

    /**
     * valueBox must be the Label from createCardView. A null value sets the text to null, which
     * clears the label.
     */
    @Override
    public void setCardEditValue(EntryField field, Node valueBox, Object val) {
        ((Label)valueBox).setText(val != null ? val.toString() : null);
    }

    @Override
    public Integer getColor(EntryField field) {
        // A numeric result takes precedence and is narrowed with intValue.
        if (field.getContent().getRealContent() != null) {
            return field.getContent().getRealContent().intValue();
        }
        String hexColor = field.getStringValue();
        try {
            // A string result is read as a CSS-style colour through Color.web, for example
            // "#ff0000" or "red". A null string yields null without parsing. A string that does
            // not parse is logged as a warning and also yields null.
            return hexColor == null ? null : ColorUtils.colorToInt(Color.web(hexColor));
        } catch (Exception e) {
            log.log(Level.WARNING, "Can't parse color from " + hexColor);
            return null;
        }
    }

    public abstract boolean isPresentTemplateInScript(String code, FieldTemplate fieldTemplate);

    @Override
    public List<CalendarRoles> getSupportCalendarRoles() {
        return Arrays.asList(CalendarRoles.DURATION_HOUR, CalendarRoles.DURATION_MIN);
    }

    @Override
    public FieldUsage[] listRoles() {
        return new FieldUsage[]{FieldUsage.NOT_USAGE, FieldUsage.USAGE_IN_TITLE, FieldUsage.USAGE_IN_HINT, FieldUsage.USAGE_IN_STATUS, FieldUsage.HIDDEN};
    }

    @Override
    public boolean isCanBeUnique() {
        return false;
    }

    @Override
    public boolean isCanBeReadonly() {
        return false;
    }

    @Override
    public boolean isSupportAggregation(IAggrFunction<?> aggrFunction) {
        return true;
    }
}
