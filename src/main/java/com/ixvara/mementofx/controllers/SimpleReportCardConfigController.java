/*
 * Builds the editor for a card report template. It runs the shared base setup first, then adds
 * bean properties for field titles, field values and page titles. It then fills two lists of link
 * rows: one for this library's link fields that point to readable libraries, and one for the
 * supplied link fields of other libraries. Each row is a choice among report templates, and
 * picking one writes the chosen template id into the template's linked-templates map under the
 * link field's uuid. The links tab is removed when both lists stay empty.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.lib.EntryPages;
import com.ixvara.mementofx.client.LibraryAccessManager;
import com.ixvara.mementofx.db.Database;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.fields.LinkToEntryFieldController;
import com.ixvara.mementofx.fields.properties.FieldsPropertyEditorFactory;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.reports.CardReportTemplate;
import com.ixvara.mementofx.reports.ReportTemplatesStorage;
import com.ixvara.mementofx.reports.TableReportTemplate;
import com.ixvara.mementofx.ui.SimplePropertySheet;
import com.ixvara.mementofx.utils.BeanUtils;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.PropertySheet;
import org.jetbrains.annotations.NotNull;

public class SimpleReportCardConfigController extends SimpleReportConfigControllerBase{

    public PropertySheet fieldTitleProperties;
    public PropertySheet fieldValueProperties;
    public PropertySheet pageTitleProperties;
    public SimplePropertySheet linksToProperties;
    public SimplePropertySheet linksFromProperties;
    public Label linksToLabel;
    public Label linksFromLabel;
    public Separator linksFromSeparator;
    public Tab linksTab;
    public TabPane tabs;
    public Label pageTitlePropertiesTitle;
    /**
     * Bit flags that are combined with | into the extraItems argument. Since 1 and 2 are separate
     * bits, passing 3 would add both the "none" and the "names" choices.
     */
    private static final int NONE_ITEM = 1;
    private static final int NAMES_ITEM = 2;

    /**
     * Must run after the FXML fields are injected. The base init goes first so the shared page and
     * title sheets are filled before the card-specific ones. Link rows are added last, so the
     * empty check at the end sees the final lists.
     */
    public void init(LocalLibrary library, CardReportTemplate reportListItem, List<FieldTemplate> masterLinkTemplates) {
        super.init(library, reportListItem);

        //
        //field titles
        //
        initCommonFieldsProperties(reportListItem);

        //
        //page title
        //
        initPagesTitleProperties(library, reportListItem);

        // Each label shows only while its list has rows. Binding managed to visible makes a hidden
        // label take no layout space.
        linksToLabel.visibleProperty().bind(Bindings.isNotEmpty(linksToProperties.getItems()));
        linksToLabel.managedProperty().bind(linksToLabel.visibleProperty());

        linksFromLabel.visibleProperty().bind(Bindings.isNotEmpty(linksFromProperties.getItems()));
        linksFromLabel.managedProperty().bind(linksFromLabel.visibleProperty());

        // The separator follows the links-to label, so it appears only when at least one outgoing
        // link row exists.
        linksFromSeparator.visibleProperty().bind(linksToLabel.visibleProperty());

        linksFromProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());
        linksToProperties.setPropertyEditorFactory(new FieldsPropertyEditorFactory());

        //
        //link fields of my library to other libraries
        //
        ModelUtils.getFields(library.getUuid())
                .stream()
                .filter(t -> t.getController() instanceof LinkToEntryFieldController)
                .forEach(t -> {
                    // The target library comes from the uuid held by the link field controller. A
                    // row is added only when that library exists and the current user can read it.
                    // Both titles are cut to 16 characters, so a 20-character title such as
                    // "Purchase orders list" becomes "Purchase orde...".
                    LocalLibrary slaveLibrary = Database.DB.libraries().get(LinkToEntryFieldController.getSlaveLibraryUUID(t));
                    if (slaveLibrary != null && new LibraryAccessManager(slaveLibrary).canRead().get()) {
                        linksToProperties.getItems().add(createLinkReportTemplateProperty(reportListItem,
                                StringUtils.abbreviate(t.getTitle(), 16) + " > " + StringUtils.abbreviate(slaveLibrary.getTitle(), 16),
                                t, slaveLibrary, NAMES_ITEM));
                    }
                });

        //
        //fields from other libraries
        //
        masterLinkTemplates.forEach(t -> {
            LocalLibrary masterLibrary = Database.DB.libraries().get(t.getLibUUID());
            linksFromProperties.getItems().add(createLinkReportTemplateProperty(reportListItem,
                    StringUtils.abbreviate(masterLibrary.getTitle(),16)+" / "+StringUtils.abbreviate(t.getTitle(),16),
                    t, masterLibrary, NONE_ITEM));
        });

        // With no link rows in either direction, the whole links tab is taken out of the tab pane.
        if (linksFromProperties.getItems().isEmpty() && linksToProperties.getItems().isEmpty()) {
            tabs.getTabs().remove(linksTab);
        }
    }

    /**
     * Fills the field-title and field-value sheets. Each entry is a bean property of the template
     * named by the given string, so edits write straight into the template.
     */
    private void initCommonFieldsProperties(CardReportTemplate reportListItem) {
        fieldTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "fieldLabelFont",
                CommonStrings.getString("report.property.font")));
        fieldTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "fieldLabelColor",
                CommonStrings.getString("report.property.color")));
        fieldTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "fieldTitlePosition",
                CommonStrings.getString("report.property.field.title.position")));

        fieldValueProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "fieldValueFont",
                CommonStrings.getString("report.property.font")));
        fieldValueProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "fieldValueColor",
                CommonStrings.getString("report.property.color")));
        fieldValueProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "displayEmptyFields",
                CommonStrings.getString("report.property.field.display.empty")));
    }

    /**
     * Fills the page-title sheet. The sheet is shown only when the library's entry pages, parsed
     * from its JSON options, are not a single page.
     */
    private void initPagesTitleProperties(LocalLibrary library, CardReportTemplate reportListItem) {
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageLabelFont",
                CommonStrings.getString("report.property.font")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageLabelColor",
                CommonStrings.getString("report.property.color")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageTitleAlignment",
                CommonStrings.getString("report.property.horizontalAlignment")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pageTitleUnderline",
                CommonStrings.getString("report.property.page.underline")));
        pageTitleProperties.getItems().add(BeanUtils.createBeanProperty(reportListItem, "pagePosition",
                CommonStrings.getString("report.property.page.position")));
        pageTitleProperties.setVisible(!EntryPages.fromJson(library.getOptions().mEntryPages).isSinglePage());
        // setVisible runs first, so the title label and both managed flags copy the final
        // visibility and a hidden section collapses.
        pageTitlePropertiesTitle.setVisible(pageTitleProperties.isVisible());
        pageTitleProperties.setManaged(pageTitleProperties.isVisible());
        pageTitlePropertiesTitle.setManaged(pageTitleProperties.isVisible());
    }

    /**
     * Builds one link row. The stored template id for this link field is preselected, and the
     * row's saver writes the chosen ref's id back into the linked-templates map under the field's
     * uuid.
     */
    @NotNull
    private RelationDisplayPropertyItem createLinkReportTemplateProperty(CardReportTemplate reportListItem, String propertyTitle, FieldTemplate t, LocalLibrary slaveLibrary, int extraItems) {
        List<ReportTemplatesStorage.ReportTemplateRef> templateRefs = getLinkTemplatesAllowValues(slaveLibrary, extraItems);

        // MapUtils returns "default" when the map has no entry for this field uuid.
        final String selectedRefId = MapUtils.getString(reportListItem.getLinkedReportTemplates(), t.getUuid(), "default");
        // The fallback is index 0, which is always the "default" ref because
        // getLinkTemplatesAllowValues adds it first. A stored id that matches no current ref
        // therefore shows as "default".
        ReportTemplatesStorage.ReportTemplateRef selectedRef = templateRefs.stream()
                                                                    .filter(r -> r.getId().equals(selectedRefId))
                                                                    .findFirst()
                                                                    .orElse(templateRefs.get(0));

        return new RelationDisplayPropertyItem(propertyTitle, selectedRef,
                r -> reportListItem.getLinkedReportTemplates().put(t.getUuid(), r.getId()), templateRefs);
    }

    /**
     * Returns the choices in a fixed order: "default", then "none" if bit 1 is set, "names" if bit
     * 2 is set, then the library's saved templates. For example, extraItems = 2 gives 2 & 1 = 0,
     * so "none" is skipped, and 2 & 2 = 2, so "names" is added.
     */
    private List<ReportTemplatesStorage.ReportTemplateRef> getLinkTemplatesAllowValues(LocalLibrary forLibrary, int extraItems) {
        List<ReportTemplatesStorage.ReportTemplateRef> refs = new ArrayList<>();
        refs.add(new ReportTemplatesStorage.ReportTemplateRef("default", CommonStrings.getString("report.links.template.default"), String.class));
        if ((extraItems & NONE_ITEM) != 0) {
            refs.add(new ReportTemplatesStorage.ReportTemplateRef("none", CommonStrings.getString("none"),String.class));
        }
        if ((extraItems & NAMES_ITEM) != 0) {
            refs.add(new ReportTemplatesStorage.ReportTemplateRef("names", CommonStrings.getString("report.links.template.names"),String.class));
        }

        // Only refs whose report class is exactly TableReportTemplate are offered. Card templates
        // and any other classes are left out.
        new ReportTemplatesStorage(forLibrary.getUuid())
                .loadRefs()
                .stream()
                .filter(r -> r.getReportClass().equals(TableReportTemplate.class))
                .forEach(refs::add);

        return refs;
    }

    /**
     * A single-choice property row over template refs. The allowed values are placed in a new
     * observable list, and TitledObjectStringConverter renders each choice.
     */
    public static class RelationDisplayPropertyItem extends SingleChoiceFieldPropertyItem<ReportTemplatesStorage.ReportTemplateRef> {

        private String relationName;

        @SuppressWarnings("unchecked")
        private RelationDisplayPropertyItem(String name, ReportTemplatesStorage.ReportTemplateRef value,
                                            Consumer<ReportTemplatesStorage.ReportTemplateRef> saver, Collection<ReportTemplatesStorage.ReportTemplateRef> allowValues) {
            super(name, ReportTemplatesStorage.ReportTemplateRef.class, value, saver,
                    FXCollections.observableArrayList(allowValues), new TitledObjectStringConverter<>());
            // The title passed in is kept and returned by getName, so the sheet shows the link's
            // display title.
            this.relationName = name;
        }

        @Override
        public String getName() {
            return relationName;
        }
    }
}
