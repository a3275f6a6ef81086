/*
 * Applies choice dependencies to a pane of option controls by hiding each child whose item code is
 * not among the active slave states.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.fields.ChoiceFieldControllerBase;

import java.util.Set;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

public class RadioButtonsContentDependType extends ChoiceContentDependType {

    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.RadioButtonsContentDependType";
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template) {
        ((Pane)editNode).getChildren().stream().forEach(n -> {
            ChoiceFieldControllerBase.ChoiceItem item = (ChoiceFieldControllerBase.ChoiceItem) n.getUserData();
            // Each child carries its choice item as user data; setManaged follows visibility, so
            // hidden options take no layout space.
            n.setVisible(slaveStates.contains(String.valueOf(item.code)));
            n.setManaged(n.isVisible());
        });
    }
}
