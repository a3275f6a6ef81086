package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

/**
 * Text view. Subclasses share its text and font and may carry a bridge to the rendered control.
 */
public class JsUIText<B extends JsUIText.IUITextBridge> extends JsUIView<B> {
    private String text;
    private JsUITextFont font;

    @Override
    public String getClassName() {
        return "JsUIText";
    }

    @JSGetter
    public String getText() {
        // With a bridge attached, the control's text wins and is cached.
        if (bridge != null){
            text = bridge.getText();
        }
        return text;
    }

    @JSSetter
    public void setText(String text) {
        // Stored as well as passed on, so the text is still there when no bridge is attached.
        this.text = text;
        if (bridge != null){
            bridge.setText(text);
        }
    }

    /**
     * Sets the font from an object with any of family, size, style ("Regular", "Bold", "Italic",
     * "Bold Italic") and color (ARGB number); returns this for chaining.
     */
    @JSFunction
    public JsUIText<B> font(Scriptable options) {
        // Each call starts a fresh font, so options left out of this call are reset, not kept.
        font = new JsUITextFont();
        Object family = ScriptableObject.getProperty(options, "family");
        // Only absent properties are skipped. An explicit null is converted, e.g. family null
        // gives "null".
        if (family != Scriptable.NOT_FOUND) {
            font.family = Context.toString(family);
        }
        Object size = ScriptableObject.getProperty(options, "size");
        if (size != Scriptable.NOT_FOUND) {
            // Converted the way JavaScript converts to a number, e.g. "12" gives 12.0 and "big"
            // gives NaN.
            font.size = Context.toNumber(size);
        }
        Object style = ScriptableObject.getProperty(options, "style");
        if (style != Scriptable.NOT_FOUND) {
            font.style = Context.toString(style);
        }
        Object color = ScriptableObject.getProperty(options, "color");
        if (color != Scriptable.NOT_FOUND) {
            // Kept as a long so an ARGB value above the int range wraps into the int colour.
            font.color = (long) Context.toNumber(color);
        }
        return this;
    }

    /**
     * Null when the script set no font.
     */
    public JsUITextFont getFont() {
        return font;
    }

    public static class JsUITextFont {
        private String family;
        private Double size;
        private String style;
        private Long color;

        public String getFamily() {
            return family;
        }

        public Double getSize() {
            return size;
        }

        public String getStyle() {
            return style;
        }

        public Long getColor() {
            return color;
        }
    }

    public interface IUITextBridge {
        String getText();
        void setText(String value);
    }
}
