/*
 * Builds a dialog in which the user picks the fields to group by and their order, plus an option
 * for each field. Grouped fields that are not already used start in the source list. Fields from
 * the default options start in the target list. A footer under the target list shows the option
 * editor of the selected target field. Editors write their values into a map keyed by field uuid,
 * and on OK getGroupOptions pairs each target field, in list order, with its stored value.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.GroupOptions;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import impl.org.controlsfx.skin.ListSelectionViewSkin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.ListSelectionView;

public class GroupDialog extends Dialog<GroupOptions> {

    private final ListSelectionView<FieldTemplate> listSelectionView;
    /**
     * Set once the target list's selection has been bound, so that later skin changes don't bind
     * it again.
     */
    private boolean initTargetList;
    /**
     * Follows the selected item of the target list. Each option editor is visible only while this
     * equals that editor's field.
     */
    private SimpleObjectProperty<FieldTemplate> selectTargetField = new SimpleObjectProperty<>();
    private StackPane stackPane;
    /**
     * Current option string per field uuid. It is seeded from the default options and updated by
     * the editors' callbacks.
     */
    private Map<String, String> fieldsGroupOptions = new HashMap<>();

    public GroupDialog(Map<String, FieldTemplate> fields, GroupOptions defaultGroupOptions) {
        MementoApp.app.initTheme(this);

        setTitle(CommonStrings.getString("group"));
        UIUtils.setDialogIcon(this, "/images/toolbar/group-16.png");

        listSelectionView = new ListSelectionView<>();
        listSelectionView.setPrefSize(500, 400);
        listSelectionView.setSourceHeader(new Label(CommonStrings.getString("sort.available_fields")));
        listSelectionView.setTargetHeader(new Label(CommonStrings.getString("group.group_order")));
        // Offers only fields whose controller reports isGrouped and that the default options don't
        // already contain. sorted() relies on the natural ordering of FieldTemplate.
        fields.values()
                .stream()
                .filter(f -> f.getController().isGrouped() && !defaultGroupOptions.isExists(f))
                .sorted()
                .forEach(f -> listSelectionView.getSourceItems().add(f));
        // getFields yields keys into the fields map, and keys with no matching field are dropped
        // by the null filter.
        defaultGroupOptions.getFields()
                .stream()
                .map(f -> fields.get(f))
                .filter(Objects::nonNull)
                .forEach(f -> listSelectionView.getTargetItems().add(f));

        listSelectionView.setCellFactory(param -> new ListCell<FieldTemplate>() {
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);
                setText(item != null ? item.getTitle() : null);
            }
        });

        // The inner target ListView exists only once the control has a skin, so the selection
        // binding is made from this listener.
        listSelectionView.skinProperty().addListener(observable -> optionTargetListView());

        // Must run after listSelectionView is created, because it installs the editor StackPane as
        // the target footer.
        optionFieldGroupOptions(fields, defaultGroupOptions);

        getDialogPane().setContent(listSelectionView);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Any button other than OK yields null.
        setResultConverter(param -> param == ButtonType.OK ? getGroupOptions() : null);
    }

    public void optionFieldGroupOptions(Map<String, FieldTemplate> fields, GroupOptions defaultGroupOptions) {
        stackPane = new StackPane();

        fields.values().forEach(f -> {
            IFieldGroupBuilder groupBuilder = f.getController().getGroupBuilder();
            if (groupBuilder != null) {
                String option = defaultGroupOptions.getFieldsGroupOptions(f);
                // The callback stores each edit under the field's uuid, so getGroupOptions sees
                // the latest value without reading the node.
                Node node = groupBuilder.createGroupOptionNode(option, s -> fieldsGroupOptions.put(f.getUuid(), s));
                stackPane.getChildren().add(node);
                fieldsGroupOptions.put(f.getUuid(), option);
                // Only one editor is shown at a time. Binding managed to visible keeps hidden
                // editors from taking space in the StackPane. Fields without a group builder get
                // no editor and no map entry.
                node.visibleProperty().bind(selectTargetField.isEqualTo(f));
                node.managedProperty().bind(node.visibleProperty());
            }
        });

        listSelectionView.setTargetFooter(stackPane);
    }

    private void optionTargetListView() {
        if (initTargetList) {
            return;
        }
        // The cast expects the ControlsFX skin. A null skin means the control has no skin yet, and
        // a later skin change runs this again.
        final ListSelectionViewSkin selectionViewSkin = (ListSelectionViewSkin) this.listSelectionView.getSkin();
        if (selectionViewSkin == null) {
            return;
        }
        selectTargetField.bind(selectionViewSkin.getTargetListView().getSelectionModel().selectedItemProperty());
        initTargetList = true;
    }

    /**
     * For example, target items [A, B], where A's editor last reported "x" and B has no builder,
     * give A with "x" and then B with null.
     */
    public GroupOptions getGroupOptions() {
        GroupOptions groupOptions = new GroupOptions();
        listSelectionView.getTargetItems().forEach(f ->
                groupOptions.addField(f, fieldsGroupOptions.get(f.getUuid())));
        return groupOptions;
    }
}
