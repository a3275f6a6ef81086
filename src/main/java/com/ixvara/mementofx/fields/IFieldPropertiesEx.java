/*
 * Adds a titled extra section to a template's properties, built with access to library fields;
 * shown expanded, with no follow-on section by default.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.FieldTemplate;

import javafx.scene.Node;

public interface IFieldPropertiesEx {
    String getPropertiesExTitle();
    Node createPropertiesExNode(FieldTemplate template, ILibraryFieldsGetter libraryFieldsGetter);
    default boolean isExpandedExNode() { return true; }

    default IFieldPropertiesEx nextFieldPropertiesEx() { return null; }
}
