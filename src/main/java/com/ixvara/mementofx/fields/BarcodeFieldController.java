/*
 * Controller for single-line text fields whose value is shown as a barcode, a QR code or an NFC
 * tag value. The kind and the barcode symbology come from BarcodeJsonOptions saved on the field
 * template and edited through the property sheet. The card view renders the trimmed value as an
 * image with barcode4j or QRGen, and reports build matching DynamicReports barcode components.
 * BarcodeFormat ties each symbology to both renderers, and AUTO is resolved from the value's
 * length before use. Autofill rules are stored as JSON in the template's string content through
 * BarcodeAutofillOptions.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.droidbase.autofill.AutofillRules;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.properties.FieldPropertiesBuilder;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.formatters.BarcodeReportFormatter;
import com.ixvara.mementofx.reports.formatters.IFieldReportFormatter;
import com.ixvara.mementofx.utils.TextUtils;
import com.ixvara.resources.CommonStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import javax.annotation.Nullable;

import net.glxn.qrgen.javase.QRCode;
import net.sf.dynamicreports.report.builder.barcode.AbstractBarcodeBuilder;
import net.sf.dynamicreports.report.builder.barcode.Barcodes;
import net.sf.dynamicreports.report.builder.expression.ValueExpression;
import net.sf.dynamicreports.report.definition.expression.DRIExpression;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.json.JSONException;
import org.json.JSONObject;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.codabar.CodabarBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.impl.upcean.UPCEBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

public class BarcodeFieldController extends StringFieldAdvController {

    private static final Logger log = Logger.getLogger(BarcodeFieldController.class.getName());

    /**
     * The three barcodeType values stored in the options and offered in the property sheet.
     */
    public static final int TYPE_BARCODE = 0;
    public static final int TYPE_QRCODE = 1;
    public static final int TYPE_NFC = 2;

    @Override
    public String getTitle() {
        return "field.type.barcode";
    }

    @Override
    public FieldTitlePosition getViewFieldTitlePosition(EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    @Override
    public String getCode() {
        return "ft_barcode";
    }

    @Override
    protected Image getEditFieldImage(EntryField field) {
        // Any type other than barcode or QR code, not only NFC, gets the NFC icon.
        int type = getBarcodeJsonOptions(field.getTemplate()).barcodeType;
        return new Image(type == TYPE_BARCODE ? "/images/controls/barcode-16.png" :
               (type == TYPE_QRCODE ? "/images/controls/ic_qrcode_black_18dp.png" : "/images/controls/nfc-tag-16.png"));
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // NFC fields and failed barcode renders leave the image null, so the inherited text card
        // view is shown instead.
        int type = getBarcodeJsonOptions(field.getTemplate()).barcodeType;
        ImageView barcodeImageView = null;
        // Trimmed so stray spaces neither change the AUTO length detection nor reach the encoder.
        String barcode = getStringValue(field).trim();
        if(type == TYPE_BARCODE) {
            BarcodeFormat barcodeFormat = getBarcodeFormat(field.getTemplate());
            barcodeImageView = generateBarcodeImageView(barcode, barcodeFormat);
        } else if(type == TYPE_QRCODE) {
            barcodeImageView = generateQRCodeImageView(barcode);
        }
        return barcodeImageView != null ? barcodeImageView : super.createCardView(field, parent);
    }

    private ImageView generateQRCodeImageView(String text) {
        // QRGen renders the text to an in-memory image stream, which is read back as a JavaFX
        // Image.
        ByteArrayOutputStream out = QRCode.from(text).stream();
        byte [] array = out.toByteArray();
        return new ImageView(new Image(new ByteArrayInputStream(array)));
    }

    private ImageView generateBarcodeImageView(String barcode, BarcodeFormat format) {
        try {
            // No output stream is given; the rendered bitmap is taken from the canvas after
            // finish.
            BitmapCanvasProvider canvas = new BitmapCanvasProvider(null, null, 100, 2, false, 0);

            AbstractBarcodeBean barcodeBean = getBarcodeBeanByFormat(format, barcode);
            barcodeBean.generateBarcode(canvas, barcode);
            canvas.finish();
            return new ImageView(SwingFXUtils.toFXImage(canvas.getBufferedImage(), null));

        } catch (Exception e) {
            log.log(Level.WARNING, "Can't generate barcode image for " + barcode + " " + format.name(), e);
            return null;
        }
    }

    private AbstractBarcodeBean getBarcodeBeanByFormat(BarcodeFormat format, String barcode) {
        // AUTO's supplier yields null, so AUTO is replaced by the length-based format before a
        // bean is built.
        return format == BarcodeFormat.AUTO ? getBarcodeFormatByValue(barcode).uiBuilder.get() : format.uiBuilder.get();
    }

    @Override
    protected boolean isHaveDefaultValueOptions() {
        return false;
    }

    public static class BarcodeJsonOptions extends FieldControllerBase.FieldJsonOptionBase {
        /**
         * Default 0 means a linear barcode for templates with no saved type.
         */
        public int barcodeType = 0;
        public String barcodeFormat;

        public BarcodeJsonOptions setType(int type) {
            barcodeType = type;
            return this;
        }

        public BarcodeJsonOptions setFormat(BarcodeFormat format) {
            // AUTO is stored as null, so an unset format and an explicit AUTO read back the same.
            barcodeFormat = BarcodeFormat.AUTO == format ? null : format.name();
            return this;
        }

        private BarcodeFormat getBarcodeFormat() {
            try {
                // An empty name or one that matches no constant gives AUTO instead of throwing.
                return StringUtils.isNotEmpty(barcodeFormat) ? BarcodeFormat.valueOf(barcodeFormat) : BarcodeFormat.AUTO;
            } catch (IllegalArgumentException e) {
                return BarcodeFormat.AUTO;
            }
        }
    }

    @Override
    public Class<? extends FieldJsonOptionBase> getJsonOptionsClass() {
        return BarcodeJsonOptions.class;
    }

    public BarcodeJsonOptions getBarcodeJsonOptions(FieldTemplate template) {
        return (BarcodeJsonOptions) getJsonOptions(template);
    }

    /**
     * Each symbology pairs a DynamicReports builder for reports with a barcode4j bean supplier for
     * the card view; AUTO's pair yields null and is always resolved first.
     */
    enum BarcodeFormat {
        AUTO(e -> null, () -> null),
        UPC_A(Barcodes::upca, UPCABean::new),
        UPC_E(Barcodes::upce, UPCEBean::new),
        EAN_13(Barcodes::ean13, EAN13Bean::new),
        EAN_8(Barcodes::ean8, EAN8Bean::new),
        CODE_39(Barcodes::code39, Code39Bean::new),
        CODE_128(Barcodes::code128, Code128Bean::new),
        CODABAR(Barcodes::codabar, CodabarBean::new),
        PDF_417(Barcodes::pdf417, PDF417Bean::new);

        private Function<DRIExpression<String>, net.sf.dynamicreports.report.builder.barcode.AbstractBarcodeBuilder> reportBuilder;
        private Supplier<AbstractBarcodeBean> uiBuilder;

        BarcodeFormat(Function<DRIExpression<String>, net.sf.dynamicreports.report.builder.barcode.AbstractBarcodeBuilder> reportBuilder,
                      Supplier<AbstractBarcodeBean> uiBuilder) {
            this.reportBuilder = reportBuilder;
            this.uiBuilder = uiBuilder;
        }
    }

    @Override
    public List<PropertySheet.Item> getFieldProperties(FieldTemplate template, ILibraryFieldsGetter controller) {

        // Each setter reloads the options from the template, changes one value and saves the whole
        // object back, so the other option stays as stored.
        FieldPropertiesBuilder builder = new FieldPropertiesBuilder()
            .add(new SingleChoiceFieldPropertyItem<Integer>("barcode_type", int.class, getBarcodeJsonOptions(template).barcodeType,
                    o -> saveJsonOptions(template, getBarcodeJsonOptions(template).setType(o)),
                    FXCollections.observableArrayList(TYPE_BARCODE, TYPE_QRCODE, TYPE_NFC),
                    TextUtils.creteStringConverter(s -> CommonStrings.getString("field.property.barcode_type." + s))))

            .add(new SingleChoiceFieldPropertyItem<BarcodeFormat>("barcode_format", BarcodeFormat.class, getBarcodeFormat(template),
                    f -> saveJsonOptions(template, getBarcodeJsonOptions(template).setFormat(f)),
                    FXCollections.observableArrayList(Arrays.asList(BarcodeFormat.values())),
                    TextUtils.creteStringConverter(f -> f == BarcodeFormat.AUTO ? CommonStrings.getString("autodetection") : f.name())))
            .addReadonly(template).addUnique(template);

        // Validation options are added after the readonly and unique items, before the list is
        // built.
        addValidationProperty(builder, template);
        return builder.build();
    }

    @Override
    public IFieldReportFormatter getReportFormatter(FieldTemplate fieldTemplate) {
        return new BarcodeReportFormatter();
    }

    public BarcodeFormat getBarcodeFormat(FieldTemplate template) {
        return getBarcodeJsonOptions(template).getBarcodeFormat();
    }

    /**
     * Only the length is checked: "12345678" gives EAN_8, a 12-character value UPC_A, 13
     * characters EAN_13, and anything else, such as 10 characters, CODE_128.
     */
    private BarcodeFormat getBarcodeFormatByValue(String barcode) {
        switch (barcode.length()) {
            case 8:  return BarcodeFormat.EAN_8;
            case 12: return BarcodeFormat.UPC_A;
            case 13: return BarcodeFormat.EAN_13;
            default: return BarcodeFormat.CODE_128;
        }
    }

    public net.sf.dynamicreports.report.builder.barcode.AbstractBarcodeBuilder createBarcodeBuilderForReport(
            FieldTemplate template, DRIExpression<String> codeExpression) {

        BarcodeJsonOptions options = getBarcodeJsonOptions(template);

        if(options.barcodeType == TYPE_BARCODE) {
            BarcodeFormat barcodeFormat = getBarcodeFormat(template);
            // A constant expression can be evaluated now and sized like a card value; any other
            // expression is only known per row, so CODE_128 is used.
            if (barcodeFormat == BarcodeFormat.AUTO) {
                if(codeExpression instanceof ValueExpression) {
                    barcodeFormat = getBarcodeFormatByValue(((ValueExpression<String>) codeExpression).evaluate(null).toString());
                } else {
                    barcodeFormat = BarcodeFormat.CODE_128;
                }
            }
            return barcodeFormat.reportBuilder.apply(codeExpression);
        } else if(options.barcodeType == TYPE_QRCODE) {
            // QR codes take the expression directly, with no format choice.
            return Barcodes.qrCode(codeExpression);
        } else {
            // NFC and any unknown type give no barcode component.
            return null;
        }
    }

    @Override
    public AutofillRules getAutofillRules(FieldTemplate template) {
        // Rules live as JSON in the template's string content, not in the JSON options used for
        // type and format.
        return BarcodeAutofillOptions.parse(template.getContent().getStringContent()).rules;
    }

    @Override
    public void setAutofillRules(FieldTemplate template, @Nullable AutofillRules rules) {
        // Null rules clear the stored string, which parse then reads as no rules.
        template.getContent().setStringContent(rules != null ? new BarcodeAutofillOptions(rules).toJson() : null);
    }

    public static class BarcodeAutofillOptions implements Serializable {
        public AutofillRules rules;

        public BarcodeAutofillOptions(AutofillRules rules) {
            this.rules = rules;
        }
        public BarcodeAutofillOptions() { }

        public String toJson() {
            JSONObject object = new JSONObject();
            try {
                // The auto_fill_2 flag marks that rules are present; parse builds rules only when
                // it is true.
                object.put("auto_fill_2", true);
                object.put("source_code", rules._sourceCode);
                object.put("fill_map_2", CommonUtils.mapToJSON(rules._autoFillMap));
                object.put("extra_options", rules.optionsJson);
                object.put("lang", rules.lang);
                return object.toString();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        public static BarcodeAutofillOptions parse(String json) {
            BarcodeAutofillOptions options = new BarcodeAutofillOptions();
            // A null or empty string gives options whose rules are null.
            if(StringUtils.isEmpty(json)) { return options; }

            try {
                JSONObject obj = new JSONObject(json);
                if(obj.optBoolean("auto_fill_2", false)) {
                    options.rules = new AutofillRules();
                    options.rules._sourceCode = obj.optString("source_code", null);
                    if(obj.has("fill_map_2")) {
                        // The fill map is read only when present, leaving the map as AutofillRules
                        // sets it otherwise.
                        options.rules._autoFillMap = CommonUtils.JSONToMap(obj.getJSONArray("fill_map_2"));
                    }
                    options.rules.setOptionsJson(obj.optString("extra_options"));
                    options.rules.lang = obj.optString("lang");
                }
            } catch (JSONException e) { }

            return options;
        }
    }

    @Override
    protected String getAutofillQueryFormat() {
        // Autofill queries for this field use the "barcode" format.
        return "barcode";
    }
}
