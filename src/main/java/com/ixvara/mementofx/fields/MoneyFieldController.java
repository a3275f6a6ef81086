/*
 * Money values are handled as real numbers, shown with a currency code in front and a fixed number
 * of decimal places set by the chosen currency. The template's string content holds the currency
 * code. Formatting, the property sheet and the report formatter all read that code, and the
 * currency property's setter writes it. Currency definitions come from classpath resources through
 * one shared static loader: an index file lists file names, and each file is then opened by name.
 * When the stored code matches no currency, two decimal digits are used.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.utils.CurrencyMap;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.TemplateContent;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.formatters.DoubleReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

import javafx.collections.FXCollections;

import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.Nullable;

public class MoneyFieldController extends RealFieldController {

    @Override
    public String getTitle() {
        return "field.type.money";
    }

    @Override
    public String getCode() {
        return "ft_money";
    }

    @Override
    @Nullable
    protected String formatNumber(FieldTemplate template, Number number) {
        // The result is the stored currency code, one space, then the superclass text for the
        // number, so code "EUR" with superclass text "12.50" gives "EUR 12.50".
        return getCurrentCurrencyCode(template) + " " + super.formatNumber(template, number);
    }

    private String getCurrentCurrencyCode(FieldTemplate template) {
        return template.getContent().getStringContent();
    }

    private void setCurrency(FieldTemplate template, CurrencyMap.Currency currency) {
        template.getContent().setStringContent( currency.getCode() );
    }

    private @Nullable CurrencyMap.Currency getCurrency(FieldTemplate template) {
        // Gives null when the stored code matches no loaded currency, so every caller has to
        // supply a fallback.
        return CurrencyMap.INSTANCE.getByCode(currencyFilesLoader, getCurrentCurrencyCode(template));
    }

    @Override
    protected DecimalFormat getDecimalFormatter(FieldTemplate template){
        CurrencyMap.Currency currency = getCurrency(template);
        DecimalFormat formatter = super.getDecimalFormatter(template);
        // HALF_EVEN rounds ties to the even digit, so 0.125 at two digits becomes 0.12, not 0.13.
        formatter.setRoundingMode(RoundingMode.HALF_EVEN);
        formatter.setMaximumFractionDigits(currency != null ? currency.getDecimalDigits() : 2);
        // The minimum is set equal to the maximum so trailing zeros stay: with two digits, 3 is
        // shown as 3.00, and a currency with zero digits shows no fraction.
        formatter.setMinimumFractionDigits(formatter.getMaximumFractionDigits());
        return formatter;
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {
        List<PropertySheet.Item> properties = super.getFieldProperties(template, controller);
        // The currency choice is inserted at index 0 so it comes before the inherited properties.
        // Picking a currency stores its code in the template content.
        properties.add(0, new SingleChoiceFieldPropertyItem<>("currency", CurrencyMap.Currency.class,
                getCurrency(template),
                o -> setCurrency(template, o),
                FXCollections.observableArrayList(CurrencyMap.INSTANCE.listCurrency(currencyFilesLoader)),
                new TitledObjectStringConverter<>()));
        return properties;
    }

    @Override
    protected boolean isHaveMeasures() {
        return false;
    }

    /**
     * A single static loader is shared by every instance and used both for lookups by code and for
     * listing all currencies.
     */
    public static final CurrencyMap.ICurrencyFilesLoader currencyFilesLoader = new CurrencyFilesLoaderImpl();

    private static class CurrencyFilesLoaderImpl implements CurrencyMap.ICurrencyFilesLoader {
        public CurrencyFilesLoaderImpl() {}

        @Override
        public String[] listCurrencyFiles() throws IOException {
            // The index resource holds one currency file name per line. The reader is closed by
            // try-with-resources after the lines are collected.
            try (BufferedReader buffer = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/currency/currency.index")))) {
                return buffer.lines().toArray(String[]::new);
            }
        }

        @Override
        public InputStream openCurrencyFile(String fileName) throws IOException {
            // The caller owns the returned stream and must close it. It is null when no resource
            // has that name.
            return getClass().getResourceAsStream("/currency/" + fileName);
        }
    }

    @Override
    public TemplateContent createDefaultTemplateContent(String templateUUID) {
        TemplateContent content = super.createDefaultTemplateContent(templateUUID);
        // New templates start with the currency code held in the "money.default" string.
        content.setStringContent(CommonStrings.getString("money.default"));
        return content;
    }

    @Override
    protected boolean isShowIncDecButtons(NumberFieldJsonOptions options) {
        return false;
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate template) {
        CurrencyMap.Currency currency = getCurrency(template);
        // Reports use the same decimal digit count as on-screen formatting, with the same fallback
        // of two.
        return new DoubleReportFormatter(currency != null ? currency.getDecimalDigits() : 2);
    }
}
