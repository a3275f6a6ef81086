package com.ixvara.mementofx.controllers;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.ui.skins.FieldSelectorSkin;
import com.ixvara.resources.CommonStrings;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;

import org.controlsfx.control.ListSelectionView;

/**
 * Picks an ordered list of a library's fields with two lists: available fields on the left, chosen
 * fields on the right, with up and down buttons for their order. The chosen fields are written to
 * the given list of field numbers on every change.
 */
public class FieldSelectorController extends VBox {

    public ListSelectionView<FieldTemplate> fieldSelection;

    private List<FieldTemplate> fields;

    /**
     * fieldNumbers holds the chosen fields and is changed in place. Only fields passing fieldFilter
     * are offered; stored numbers of other or deleted fields are dropped on the first change.
     */
    public void init(LocalLibrary library, List<Integer> fieldNumbers, String sourceHeaderKey, String targetHeaderKey,
                     Predicate<FieldTemplate> fieldFilter) {
        // Only fields passing the filter are kept, in the natural order of FieldTemplate.
        fields = ModelUtils.getFields(library.getUuid()).stream()
                .filter(fieldFilter)
                .sorted()
                .collect(Collectors.toList());

        // The ControlsFX skin needs the scene when it is made, and this runs before the view is in
        // one, so the skin with the up and down buttons is set once the list gets a scene.
        fieldSelection.sceneProperty().addListener((observable, oldScene, newScene) -> setSelectorSkin());
        // This covers the case where the list is already in a scene when init runs.
        setSelectorSkin();
        fieldSelection.setSourceHeader(new Label(CommonStrings.getString(sourceHeaderKey)));
        fieldSelection.setTargetHeader(new Label(CommonStrings.getString(targetHeaderKey)));
        fieldSelection.setCellFactory(param -> new ListCell<FieldTemplate>() {
            @Override
            protected void updateItem(FieldTemplate item, boolean empty) {
                super.updateItem(item, empty);
                setText(item != null ? item.getTitle() : null);
            }
        });

        // Chosen fields keep their stored order; the rest stay in field order.
        List<FieldTemplate> selected = fieldNumbers.stream()
                .map(n -> fields.stream().filter(f -> Objects.equals(f.getNumber(), n)).findFirst().orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        fieldSelection.getTargetItems().setAll(selected);
        // Every offered field ends up on exactly one side.
        fieldSelection.getSourceItems().setAll(fields.stream().filter(f -> !selected.contains(f)).collect(Collectors.toList()));

        // Every change rewrites the whole list of numbers from the right side in its shown order.
        fieldSelection.getTargetItems().addListener((ListChangeListener<FieldTemplate>) c -> {
            fieldNumbers.clear();
            fieldSelection.getTargetItems().forEach(f -> fieldNumbers.add(f.getNumber()));
        });
    }

    private void setSelectorSkin() {
        // The instanceof check makes the skin only once, however often the scene changes.
        if (fieldSelection.getScene() != null && !(fieldSelection.getSkin() instanceof FieldSelectorSkin)) {
            fieldSelection.setSkin(new FieldSelectorSkin<>(fieldSelection));
        }
    }

    /**
     * All fields offered, chosen or not, in field order.
     */
    public List<FieldTemplate> getFields() {
        // This is the list itself, not a copy.
        return fields;
    }
}
