/*
 * Lets the user choose which library fields give a calendar event its start, end and duration, and
 * whether a duration counts hours or minutes. init fills three combo boxes with the fields whose
 * controllers support each role, puts a none item first in each, and preselects the field that
 * already has that role. Listeners keep the choices consistent: one field cannot be both start and
 * end or both start and duration, and end and duration exclude each other. Each change calls save,
 * which zeroes the week event time on every template and then writes the role ordinal onto each
 * selected field.
 */
package com.ixvara.mementofx.controllers;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.calendar.CalendarRoles;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.DurationFieldController;
import com.ixvara.mementofx.fields.ICalendarField;
import com.ixvara.mementofx.fields.TimeFieldController;
import com.ixvara.mementofx.fields.properties.SingleChoiceFieldPropertyItem;
import com.ixvara.mementofx.utils.TitledObjectStringConverter;
import com.ixvara.resources.CommonStrings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

import org.jetbrains.annotations.NotNull;

public class EditCalendarViewOptionsController {
  public ComboBox<ITitledObject> startField;
  public ComboBox<ITitledObject> endField;
  public ComboBox<ITitledObject> durationField;
  public ComboBox<String> durationType;

  /**
   * The template list is kept so that save can reset every template, not just the selected ones.
   */
  private List<FieldTemplate> template;

  public void init(List<FieldTemplate> templates) {
    this.template = templates;

    // findByRole gives the first template holding any of the given roles, or null.
    FieldTemplate startFieldTemplate = findByRole(templates, CalendarRoles.START_EVENT);
    FieldTemplate endFieldTemplate = findByRole(templates, CalendarRoles.END_EVENT);
    FieldTemplate durationFieldTemplate = findByRole(templates,
        CalendarRoles.DURATION_HOUR, CalendarRoles.DURATION_MIN, CalendarRoles.DURATION_TIME);

    /* Start date field */
    ObservableList<ITitledObject> startEventTimePossibleFields = obtainAllowFields(templates, CalendarRoles.START_EVENT);
    startField.setItems(startEventTimePossibleFields);
    // When no template has the role, the none item at index 0 is selected.
    startField.getSelectionModel().select(startFieldTemplate != null ? startFieldTemplate : SingleChoiceFieldPropertyItem.noneItem);
    startField.setConverter(new TitledObjectStringConverter<>());

    /* End date field */
    ObservableList<ITitledObject> endEventTimePossibleFields = obtainAllowFields(templates, CalendarRoles.END_EVENT);
    endField.setItems(endEventTimePossibleFields);
    endField.getSelectionModel().select(endFieldTemplate != null ? endFieldTemplate : SingleChoiceFieldPropertyItem.noneItem);
    endField.setConverter(new TitledObjectStringConverter<>());

    /* Duration field */
    ObservableList<ITitledObject> durationTimePossibleFields = obtainAllowFields(templates,
        (l) -> l.contains(CalendarRoles.DURATION_HOUR) || l.contains(CalendarRoles.DURATION_TIME));
    durationField.setItems(durationTimePossibleFields);
    durationField.getSelectionModel().select(durationFieldTemplate != null ? durationFieldTemplate : SingleChoiceFieldPropertyItem.noneItem);
    durationField.setConverter(new TitledObjectStringConverter<>());

    durationType.setItems(FXCollections.observableArrayList(CommonStrings.getString("uom_hour"),
        CommonStrings.getString("uom_minute")));
    // Minutes (index 1) are preselected only when the current duration field has DURATION_MIN; in
    // every other case hours are preselected.
    durationType.getSelectionModel().select(durationFieldTemplate != null && durationFieldTemplate.getCalendarRole() == CalendarRoles.DURATION_MIN ? 1 : 0);
    // The unit choice is visible only when the selected duration field's controller supports
    // DURATION_HOUR, and it is recomputed on each selection change; the managed binding frees the
    // space while it is hidden.
    durationType.visibleProperty().bind(Bindings.createBooleanBinding(() ->
            durationField.getSelectionModel().getSelectedItem() instanceof FieldTemplate &&
                ((ICalendarField)((FieldTemplate)durationField.getSelectionModel().getSelectedItem())
                    .getController()).getSupportCalendarRoles().contains(CalendarRoles.DURATION_HOUR),
        durationField.getSelectionModel().selectedItemProperty()));
    durationType.managedProperty().bind(durationType.visibleProperty());

    /* Listeners */
    startField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      // Picking a start field resets end or duration to the none item at index 0 if either holds
      // the same field; those select calls fire their own listeners, which save too.
      if (newValue instanceof FieldTemplate) {
        if (endField.getSelectionModel().getSelectedItem().equals(newValue)) {
          endField.getSelectionModel().select(0);
        }
        if (durationField.getSelectionModel().getSelectedItem().equals(newValue)) {
          durationField.getSelectionModel().select(0);
        }
      }
      save();
    });

    endField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue instanceof FieldTemplate) {
        // Picking any end field always resets duration to none, and it also clears start if start
        // holds the same field.
        durationField.getSelectionModel().select(0);
        if (startField.getSelectionModel().getSelectedItem().equals(newValue)) {
          startField.getSelectionModel().select(0);
        }
      }
      save();
    });

    durationField.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue instanceof FieldTemplate) {
        // Picking a duration field resets end to none, which keeps end and duration exclusive.
        endField.getSelectionModel().select(0);
      }
      save();
    });

    durationType.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> save());
  }

  private void save() {
    // Every template is zeroed first, so a field that lost its role does not keep its old value.
    template.forEach(t -> t.setWeekEventTime(0));

    ITitledObject startFieldTemplate = startField.getSelectionModel().getSelectedItem();
    if (startFieldTemplate instanceof FieldTemplate) {
      ((FieldTemplate) startFieldTemplate).setWeekEventTime(CalendarRoles.START_EVENT.ordinal());
    }
    ITitledObject endFieldTemplate = endField.getSelectionModel().getSelectedItem();
    if (endFieldTemplate instanceof FieldTemplate) {
      ((FieldTemplate) endFieldTemplate).setWeekEventTime(CalendarRoles.END_EVENT.ordinal());
    }
    ITitledObject durationFieldTemplate = durationField.getSelectionModel().getSelectedItem();
    if (durationFieldTemplate instanceof FieldTemplate) {
      ((FieldTemplate) durationFieldTemplate).setWeekEventTime(obtainSelectedDurationRole((FieldTemplate) durationFieldTemplate).ordinal());
    }
  }

  /**
   * Time and duration controllers always map to DURATION_TIME whatever the unit choice; other
   * fields map to DURATION_HOUR at index 0 and to DURATION_MIN otherwise.
   */
  private CalendarRoles obtainSelectedDurationRole(FieldTemplate template) {
    if (template.getController() instanceof TimeFieldController || template.getController() instanceof DurationFieldController) {
      return CalendarRoles.DURATION_TIME;
    } else {
      return durationType.getSelectionModel().getSelectedIndex() == 0 ?
          CalendarRoles.DURATION_HOUR : CalendarRoles.DURATION_MIN;
    }
  }

  private ObservableList<ITitledObject> obtainAllowFields(List<FieldTemplate> templates, CalendarRoles role) {
    return obtainAllowFields(templates, (l) -> l.contains(role));
  }

  @NotNull
  private ObservableList<ITitledObject> obtainAllowFields(List<FieldTemplate> templates, Predicate<List<CalendarRoles>> test) {
    // Every template's controller is cast to ICalendarField, so a controller of another kind makes
    // this cast throw ClassCastException.
    ObservableList<ITitledObject> startEventTimePossibleFields = FXCollections.observableArrayList(
        templates.stream().filter(f -> test.test(((ICalendarField) f.getController()).getSupportCalendarRoles())).collect(Collectors.toList()));
    startEventTimePossibleFields.add(0, SingleChoiceFieldPropertyItem.noneItem);
    return startEventTimePossibleFields;
  }

  public FieldTemplate findByRole(List<FieldTemplate> templates, CalendarRoles ...startEvent) {
    // The roles become a set for lookup, and the order of the templates decides which match is
    // returned.
    Set<CalendarRoles> roles = new HashSet<>(Arrays.asList(startEvent));
    return templates.stream().filter(t -> roles.contains(t.getCalendarRole())).findFirst().orElse(null);
  }
}
