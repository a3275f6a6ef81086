/*
 * Edits a SortOptions value: either manual ordering, or an ordered list of fields, each ascending
 * or descending. Sortable fields not in the defaults fill the source list, and the default sort
 * fields fill the target list in their saved order. A pseudo field for creation time goes on
 * whichever side the defaults put it. sortOrderByField, keyed by field UUID, holds each target
 * field's direction; radio buttons under the target list edit the selected field's entry, and the
 * cell factory shows it as an arrow. getSortOptions builds a new SortOptions from the target order
 * and this map.
 */
package com.ixvara.mementofx.dialogs;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.SortOptions;
import com.ixvara.mementofx.utils.UIUtils;
import com.ixvara.resources.CommonStrings;

import impl.org.controlsfx.skin.ListSelectionViewSkin;

import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.controlsfx.control.ListSelectionView;

public class SortDialog extends DialogFXMLBase<SortOptions, SortDialog.SortDialogController> {

    private RadioButton sortOrderAsc;
    private RadioButton sortOrderDesc;
    private final ListSelectionView<FieldTemplate> listSelectionView;

    /**
     * Controller type for the view, with the list and the two radio buttons injected into these
     * fields.
     */
    public static class SortDialogController extends VBox {
        @FXML
        ListSelectionView<FieldTemplate> listSelectionView;

        @FXML
        RadioButton sortByField;
        @FXML
        RadioButton sortManually;
    }

    /**
     * Set once the target selection listener is attached, so optionTargetListView does its setup
     * only one time.
     */
    private boolean initTargetList = false;
    /**
     * The target field currently selected, or null; the direction buttons edit only this field.
     */
    private FieldTemplate selectTargetField;
    /**
     * A field missing from this map counts as ascending, both in the cell text and in
     * getSortOptions.
     */
    private Map<String, Integer> sortOrderByField = new HashMap<>();
    /**
     * True while the selection listener sets the radio buttons itself, so the toggle listener does
     * not write that value back.
     */
    private boolean sortOrderToggleSkip;

    public SortDialog(Map<String, FieldTemplate> fields, SortOptions defaultSortOptions) {
        super("/views/sort_dialog.fxml");
        setTitle(CommonStrings.getString("sort"));
        UIUtils.setDialogIcon(this, "/images/toolbar/asort-16.png");

        listSelectionView = getController().listSelectionView;
        // Must run before optionTargetListView, whose listener enables and selects these buttons.
        optionSortOrderButtons();

        // sorted() uses FieldTemplate's natural ordering.
        fields.values().stream()
                .filter(f -> f.getController().isSorted() && !defaultSortOptions.isExists(f))
                .sorted()
                .forEach(f -> listSelectionView.getSourceItems().add(f));

        defaultSortOptions.getSort().stream()
                .filter(so -> fields.containsKey(so.getKey()))
                .forEach(so -> {
                    // Attaches the selection listener only if the skin already exists; the skin
                    // listener below covers the other case.
                    optionTargetListView();
                    listSelectionView.getTargetItems().add(fields.get(so.getKey()));
                    sortOrderByField.put(so.getKey(), so.getValue());
                } );

        // Pseudo field for creation time, with its direction stored under the sort_by_date key. It
        // is added after the fields from the loop above, so in the target list it follows them.
        FieldTemplate createDateFakeField = new FieldTemplate("sort_by_date", CommonStrings.getString("sort.creation_time"));
        if(!defaultSortOptions.isExists(createDateFakeField)) {
            listSelectionView.getSourceItems().add(createDateFakeField);
        }
        else {
            listSelectionView.getTargetItems().add(createDateFakeField);
            sortOrderByField.put("sort_by_date", defaultSortOptions.getSortOrder(createDateFakeField));
        }

        listSelectionView.setCellFactory(param -> new ListCell<FieldTemplate>() {
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);
                if(item != null) {
                    if(listSelectionView.getTargetItems().contains(item)) {
                        Integer order = sortOrderByField.get(item.getUuid());
                        // A missing or ascending entry shows an up arrow, and anything else a down
                        // arrow.
                        String orderSymbol = (order == null || order == SortOptions.SORT_ASC) ? "\u2191" : "\u2193";
                        setText(item.getTitle() + " " + orderSymbol);
                    }
                    else {
                        setText(item.getTitle());
                    }
                }
                else {
                    // A reused cell must be cleared when it becomes empty.
                    setText("");
                }
            }
        });

        // The skin may not exist during construction; once it is set, this attaches the selection
        // listener if that has not yet happened.
        listSelectionView.skinProperty().addListener(observable -> {
            optionTargetListView();
        });

        getController().sortManually.setSelected(defaultSortOptions.isSortManually());
        // Manual sorting disables the field lists, and getSortOptions then ignores them.
        listSelectionView.disableProperty().bind(getController().sortManually.selectedProperty());

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        setResultConverter(param -> param == ButtonType.OK ? getSortOptions() : null);
    }

    public SortOptions getSortOptions() {
        SortOptions sortOptions = new SortOptions();
        // Manual mode yields the single entry sort_manually. Otherwise, for example, targets A set
        // to descending and B never toggled give [(A, DESC), (B, ASC)].
        if(getController().sortManually.isSelected()) {
            sortOptions.getSort().add(new Pair<>("sort_manually", SortOptions.SORT_ASC));
        }
        else {
            listSelectionView.getTargetItems().forEach(f -> sortOptions.getSort().add(new Pair<>(f.getUuid(), sortOrderByField.getOrDefault(f.getUuid(), SortOptions.SORT_ASC))));
        }
        return sortOptions;
    }

    private void optionSortOrderButtons() {
        ToggleGroup sortOrderToggle = new ToggleGroup();

        sortOrderAsc = new RadioButton(CommonStrings.getString("sort.asc"));
        sortOrderAsc.setToggleGroup(sortOrderToggle);
        sortOrderDesc = new RadioButton(CommonStrings.getString("sort.desc"));
        sortOrderDesc.setToggleGroup(sortOrderToggle);

        setSortOrderGroupDisabled(true);

        sortOrderToggle.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            if(selectTargetField != null && !sortOrderToggleSkip) {
                // Stores the chosen direction for the selected target field; changes made by the
                // selection listener are skipped.
                sortOrderByField.put(selectTargetField.getUuid(), newValue == sortOrderAsc ? SortOptions.SORT_ASC : SortOptions.SORT_DESC);

                //force update item in list
                listSelectionView.getTargetItems().set(listSelectionView.getTargetItems().indexOf(selectTargetField), selectTargetField);
            }
        });

        // The direction buttons sit under the target list.
        listSelectionView.setTargetFooter(new HBox(15, sortOrderAsc, sortOrderDesc));
    }

    private void optionTargetListView() {
        if(initTargetList) {
            return;
        }

        // Casts to the ControlsFX internal skin to reach its target ListView. The skin is null
        // until the control is skinned, and the skin listener retries then.
        ListSelectionViewSkin selectionViewSkin = (ListSelectionViewSkin) listSelectionView.getSkin();
        if(selectionViewSkin == null) {
            return;
        }

        selectionViewSkin.getTargetListView().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            selectTargetField = (FieldTemplate) newValue;
            if(selectTargetField == null) {
                setSortOrderGroupDisabled(true);
            }
            else {
                setSortOrderGroupDisabled(false);
                Integer sortOrder = sortOrderByField.get(selectTargetField.getUuid());
                // Without this guard, syncing the buttons to the stored value would write it back,
                // adding an ascending entry for a field that had none.
                sortOrderToggleSkip = true;
                if(sortOrder != null && sortOrder != SortOptions.SORT_ASC) {
                    sortOrderDesc.setSelected(true);
                }
                else {
                    sortOrderAsc.setSelected(true);
                }
                sortOrderToggleSkip = false;
            }
        });

        initTargetList = true;
    }

    /**
     * The buttons stay disabled whenever no target field is selected.
     */
    private void setSortOrderGroupDisabled(boolean disabled) {
        sortOrderDesc.setDisable(disabled);
        sortOrderAsc.setDisable(disabled);
    }
}
