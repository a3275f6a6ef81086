/*
 * Builds the editing controls for a rule of type T, reads a rule back from those controls, and
 * supplies a fresh default rule.
 */
package com.ixvara.mementofx.filters;

import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

public interface IFieldFilter<T extends IFilterRules> {

    Node createFilterOption(T rule, FieldTemplate template);

    T saveRule(Node optionNode);

    T createDefaultRules();

}
