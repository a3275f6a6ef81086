/*
 * Contract for fields whose values can drive dependencies: their current values from an edit node
 * or a saved field, and the values offered for selection.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;

public interface IDependMasterField {
    Set<String> getEditDependMasterValues(Node editNode, FieldTemplate template);

    Set<String> getViewDependMasterValues(EntryField field);

    List<DependValue> getDependMasterValues(FieldTemplate template);
}
