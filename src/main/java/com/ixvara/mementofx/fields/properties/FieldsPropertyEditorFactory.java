/*
 * Lets property items that implement `IPropertyEditorCreater` supply their own editor. All other
 * items fall back to the ControlsFX default editor chosen by value type.
 */
package com.ixvara.mementofx.fields.properties;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

public class FieldsPropertyEditorFactory extends DefaultPropertyEditorFactory {
    @Override
    public PropertyEditor<?> call(PropertySheet.Item item) {
        if (item instanceof IPropertyEditorCreater){
            return ((IPropertyEditorCreater)item).createEditor();
        }
        return super.call(item);
    }
}
