/*
 * Contract for a dependency type: a code identifying it in stored rules, hooks that adjust a slave
 * field's edit or view node to the active states, and the states it offers.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.droidbase.utils.ITitledObject;
import com.ixvara.mementofx.db.models.FieldTemplate;

import java.util.List;
import java.util.Set;

import javafx.scene.Node;

public interface IFieldDependType extends ITitledObject {

    String getCode();

    void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template);

    void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate template);

    List<DependValue> getSlaveStateValues(FieldTemplate template);
}
