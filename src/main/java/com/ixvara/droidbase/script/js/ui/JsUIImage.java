/*
 * Exposes an image value to scripts: the setter stores it and forwards it to the bridge when
 * attached, while the getter returns the stored copy without asking the bridge.
 */
package com.ixvara.droidbase.script.js.ui;

import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;

public class JsUIImage extends JsUIView<JsUIImage.IUIImageBridge> {
    private String image;

    @Override
    public String getClassName() {
        return "JsUIImage";
    }

    @JSGetter
    public String getImage() {
        return image;
    }

    @JSSetter
    public void setImage(String image) {
        this.image = image;
        if (bridge != null){
            bridge.setImage(image);
        }
    }

    public interface IUIImageBridge {
        void setImage(String value);
    }
}
