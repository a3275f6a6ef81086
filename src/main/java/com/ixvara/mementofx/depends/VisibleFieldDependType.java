/*
 * Implements the dependency type that shows or hides a whole slave field. In both edit and view
 * nodes it toggles the node's parent on whether the active states contain the single visible
 * state. isVisibleFieldOnView judges a saved entry instead: it reads the field's rules from its
 * template, asks each valid master field for its stored values, and combines the per-rule results
 * by the group mode.
 */
package com.ixvara.mementofx.depends;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.resources.CommonStrings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;

public class VisibleFieldDependType implements IFieldDependType {
    public static final String VISIBLE_STATE = "visible";
    public static final String CODE = "com.ixvara.droidbase.depend.VisibleFieldDependType";

    @Override
    public String getTitle() {
        return CommonStrings.getString("depends.type.visible.title");
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public void customizeEditFieldNode(Node editNode, Set<String> slaveStates, FieldTemplate template) {
        // The parent is hidden rather than the node, so the field's surrounding container goes
        // too; managed follows visibility, so the hidden field leaves no gap.
        editNode.getParent().setVisible(slaveStates.contains(VISIBLE_STATE));
        editNode.getParent().setManaged(editNode.getParent().isVisible());
    }

    @Override
    public void customizeViewFieldNode(Node viewNode, Set<String> slaveStates, FieldTemplate template) {
        customizeEditFieldNode(viewNode, slaveStates, template);
    }

    @Override
    public List<DependValue> getSlaveStateValues(FieldTemplate template) {
        return Arrays.asList(new DependValue(CommonStrings.getString("depends.type.visible.state"), VISIBLE_STATE));
    }

    /**
     * Example: with AND, rule results true and false hide the field; with OR, the same results
     * show it.
     */
    public static boolean isVisibleFieldOnView(Entry item, EntryField inst) {
        FieldDependOptions dependOptions = FieldDependOptions.fromTemplate(inst.getTemplate());
        if (dependOptions.getOptions().size() == 0) return true;
        List<Boolean> values = new ArrayList<>(dependOptions.getOptions().size());
        for (FieldDependOptions.FieldDependOptionItem depend : dependOptions.getOptions()) {
            if (depend.isOnlyWhenEdit()) continue; //edit-only dependencies don't apply in view mode

            // Only visibility rules count here; content rules never hide a field in view mode.
            if (CODE.equals(depend.getTypeCode())) {
                EntryField masterField = item.getField(depend.getMasterTemplateIndex());
                // Rules pointing at a missing field, or at one whose controller cannot report
                // values, are ignored rather than hiding the field.
                if (masterField == null || !(masterField.getTemplate().getController() instanceof IDependMasterField))
                    continue; //invalid field - skip

                Set<String> masterValues = ((IDependMasterField) masterField.getTemplate().getController()).getViewDependMasterValues(masterField);

                // A null value set adds no result for this rule.
                if (masterValues != null)
                    values.add(depend.getActiveSlaveStates(masterValues).contains(VisibleFieldDependType.VISIBLE_STATE));
            }
        }
        // No collected results, for example when every rule is edit-only, leave the field visible.
        // The group mode still comes from the first rule, even if that rule was skipped.
        return values.isEmpty() || (dependOptions.getGroupType() == FieldDependOptions.GROUP_BY_AND
                ? !values.contains(false) : values.contains(true));
    }
}
