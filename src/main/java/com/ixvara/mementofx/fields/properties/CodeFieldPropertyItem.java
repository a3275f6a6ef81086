/*
 * Supplies a field property whose value is a `Trigger` script, edited in a `CodeArea` with line
 * numbers and syntax highlighting. `createEditor` binds the ControlsFX editor to the inner
 * editor's `triggerProperty`. Typed text flows into the trigger's script, and a trigger set from
 * outside rewrites the text area.
 */
package com.ixvara.mementofx.fields.properties;

import com.ixvara.droidbase.triggers.Trigger;
import com.ixvara.mementofx.triggers.JavaHighlighting;

import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.PropertyEditor;
import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.LineNumberFactory;

public class CodeFieldPropertyItem extends FieldPropertyItem<Trigger> implements IPropertyEditorCreater {
    public CodeFieldPropertyItem(String name, Trigger value, Consumer<Trigger> saver) {
        super(name, Trigger.class, value, saver);
    }

    @Override
    public PropertyEditor<?> createEditor() {
        // The sheet and the code area meet through `triggerProperty`: `setValue` pushes a trigger
        // in, and `getObservableValue` lets the sheet watch edits.
        return new AbstractPropertyEditor<Trigger, CodeFieldPropertyEditor>(this, new CodeFieldPropertyEditor()) {
            @Override
            public void setValue(Trigger value) {
                getEditor().triggerProperty.set(value);
            }

            @Override
            protected ObservableValue<Trigger> getObservableValue() {
                return getEditor().triggerProperty;
            }
        };
    }

    public static class CodeFieldPropertyEditor extends VBox {
        private final SimpleObjectProperty<Trigger> triggerProperty = new SimpleObjectProperty<>();

        public CodeFieldPropertyEditor() {
            setAlignment(Pos.TOP_LEFT);

            CodeArea codeArea = new CodeArea();
            codeArea.setWrapText(true);
            codeArea.setMinHeight(120);
            codeArea.setParagraphGraphicFactory(LineNumberFactory.get(codeArea));
            // Changes where the inserted and removed content are equal are skipped. This covers
            // style-only changes, including the `setStyleSpans` call below, so re-highlighting
            // does not set off another pass.
            codeArea.richChanges()
                    .filter(ch -> !ch.getInserted().equals(ch.getRemoved()))
                    .subscribe(change -> {
                        codeArea.setStyleSpans(0, JavaHighlighting.computeHighlighting(codeArea.getText()));
                        Trigger trigger = triggerProperty.get();
                        // Typing into an editor that has no trigger yet creates an empty one, so
                        // the first keystroke still yields a value holding the script.
                        if (trigger == null) {
                            trigger = createEmptyTrigger();
                        }
                        trigger.setScript(codeArea.getText());
                        triggerProperty.set(trigger);
                    });
            codeArea.getStyleClass().add("bordered_code_editor");

            getChildren().add(codeArea);

            // A trigger set on the property replaces the whole text. A null script is shown as
            // empty, and surrounding whitespace is stripped.
            triggerProperty.addListener((o, oldValue, newValue) -> codeArea.replaceText(0, codeArea.getLength(),
                    StringUtils.stripToEmpty(newValue.getScript())));
        }

        private Trigger createEmptyTrigger() {
            Trigger trigger = new Trigger();
            return trigger;
        }
    }
}
