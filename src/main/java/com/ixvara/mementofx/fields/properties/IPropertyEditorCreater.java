/*
 * One factory method that builds a ControlsFX property editor.
 */
package com.ixvara.mementofx.fields.properties;

import org.controlsfx.property.editor.PropertyEditor;

public interface IPropertyEditorCreater {
    PropertyEditor<?> createEditor();
}
