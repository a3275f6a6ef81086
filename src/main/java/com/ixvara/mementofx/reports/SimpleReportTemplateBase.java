/*
 * Holds the shared settings of a simple report: which library fields to show and in what order,
 * page size and orientation, title font, color and alignment, and whether pages are numbered. The
 * field list is filled either by the constructor that takes ids or by parseJson, and
 * getReportFieldStream is usable only after one of them has run. toJson and parseJson write and
 * read the same keys, each calling the parent class first. createReportBuilder and
 * createTitleStyle turn these settings into DynamicReports objects.
 */
package com.ixvara.mementofx.reports;

import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.utils.ColorUtils;
import com.ixvara.mementofx.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import net.sf.dynamicreports.jasper.builder.JasperReportBuilder;
import net.sf.dynamicreports.report.builder.DynamicReports;
import net.sf.dynamicreports.report.builder.component.Components;
import net.sf.dynamicreports.report.builder.style.StyleBuilder;
import net.sf.dynamicreports.report.constant.HorizontalTextAlignment;
import net.sf.dynamicreports.report.constant.PageOrientation;
import net.sf.dynamicreports.report.constant.PageType;
import net.sf.dynamicreports.report.constant.VerticalTextAlignment;

import org.json.JSONObject;

public abstract class SimpleReportTemplateBase extends ReportTemplateBase {
    public static final String DEFAULT_FONT_FAMILY = "Roboto";

    /**
     * Field numbers in display order; null after the no-argument constructor until parseJson fills
     * it.
     */
    private List<Integer> fields;

    /**
     * Starts from the report generator's default page type.
     */
    private PageType pageType = ReportGenerator.getDefaultPageType();
    private PageOrientation pageOrientation = PageOrientation.PORTRAIT;

    //title
    private Font titleFont = Font.font(DEFAULT_FONT_FAMILY, FontWeight.BOLD, 16);
    private Color titleColor = Color.BLACK;
    private HorizontalTextAlignment titleAlignment = HorizontalTextAlignment.CENTER;

    private boolean displayPageNumber = true;

    public SimpleReportTemplateBase() {
    }

    public SimpleReportTemplateBase(String title, boolean isFavorites, Collection<Integer> fieldsIds) {
        super(title, isFavorites);
        // Copies the ids, so later changes to the caller's collection do not reach this template;
        // a null collection throws here.
        this.fields = new ArrayList<>(fieldsIds);
    }

    public List<Integer> getFields() {
        return fields;
    }

    /**
     * Returns the template's fields in the order stored in fields, keeping only those the library
     * has and the access manager shows. For example, fields [3, 1, 7] with visible fields 1 and 3
     * yields field 3 and then field 1, and 7 is dropped.
     */
    @Override
    public Stream<FieldTemplate> getReportFieldStream(LocalLibrary library) {
        LibraryAccessManager lam = LibraryAccessManager.get(library.getUuid());
        // Collectors.toMap throws IllegalStateException if two visible fields share a number.
        Map<Integer, FieldTemplate> fieldsMap = ModelUtils.getFields(library.getUuid()).stream()
                .filter(lam::isFieldVisible)
                .collect(Collectors.toMap(FieldTemplate::getNumber, f -> f));

        return fields.stream().map(fieldsMap::get).filter(Objects::nonNull);
    }

    public PageType getPageType() {
        return pageType;
    }
    public void setPageType(PageType pageType) {
        this.pageType = pageType;
    }

    public PageOrientation getPageOrientation() {
        return pageOrientation;
    }
    public void setPageOrientation(PageOrientation pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public Font getTitleFont() {
        return titleFont;
    }
    public void setTitleFont(Font titleFont) {
        this.titleFont = titleFont;
    }

    public Color getTitleColor() {
        return titleColor;
    }
    public void setTitleColor(Color titleColor) {
        this.titleColor = titleColor;
    }

    public HorizontalTextAlignment getTitleAlignment() {
        return titleAlignment;
    }
    public void setTitleAlignment(HorizontalTextAlignment titleAlignment) {
        this.titleAlignment = titleAlignment;
    }

    public void setDisplayPageNumber(boolean displayPageNumber) {
        this.displayPageNumber = displayPageNumber;
    }

    @Override
    public JSONObject toJson() {
        // The parent's keys are written first and this class adds its own to the same object; the
        // page number flag is not written.
        JSONObject jsonObject = super.toJson();
        jsonObject.put("fields", fields);
        jsonObject.put("page_type", pageType.name());
        jsonObject.put("page_orientation", pageOrientation.name());
        jsonObject.put("title_font", JsonUtils.fontToJson(titleFont));
        jsonObject.put("title_color", ColorUtils.colorToInt(titleColor));
        jsonObject.put("title_alignment", titleAlignment.name());
        return jsonObject;
    }

    @Override
    protected void parseJson(final JSONObject jsonObject) throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        // The parent's keys are read first. Any missing key makes the org.json getters throw, and
        // an unknown enum name makes valueOf throw IllegalArgumentException.
        super.parseJson(jsonObject);
        // The parsed ids go into a new observable list, replacing any earlier list.
        fields = FXCollections.observableArrayList();
        JsonUtils.jsonArrayToIntArray(jsonObject.getJSONArray("fields"), fields);
        pageType = PageType.valueOf(jsonObject.getString("page_type"));
        pageOrientation = PageOrientation.valueOf(jsonObject.getString("page_orientation"));
        titleFont = JsonUtils.jsonToFont(jsonObject.getJSONObject("title_font"));
        titleColor = ColorUtils.colorFromInt(jsonObject.getInt("title_color"));
        titleAlignment = HorizontalTextAlignment.valueOf(jsonObject.getString("title_alignment"));
    }

    /**
     * Sets only the optional "page X of Y" footer and the page format; neither argument is read
     * here.
     */
    @Override
    public JasperReportBuilder createReportBuilder(LocalLibrary localLibrary, List<Entry> entries) {
        JasperReportBuilder report = DynamicReports.report();
        if (displayPageNumber) {
            report.addPageFooter(Components.pageXofY());
        }
        report.setPageFormat(pageType, pageOrientation);
        return report;
    }

    /**
     * Builds the title text style from the title font and color, with the stored horizontal
     * alignment, vertical centering and 10 units of bottom padding.
     */
    public StyleBuilder createTitleStyle() {
        return ReportStyleHelper.textStyle(getTitleFont(), getTitleColor())
                .setTextAlignment(getTitleAlignment(), VerticalTextAlignment.MIDDLE)
                .setBottomPadding(10);
    }
}
