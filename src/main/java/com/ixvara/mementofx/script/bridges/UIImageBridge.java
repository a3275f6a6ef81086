/*
 * Sets images on a script-controlled ImageView. The instance setter queues the change on the FX
 * thread, and the static method is shared with initial rendering.
 */
package com.ixvara.mementofx.script.bridges;

import com.ixvara.droidbase.script.js.ui.JsUIImage;
import com.ixvara.mementofx.resources.LibraryIconLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import javafx.application.Platform;
import javafx.scene.image.ImageView;

import org.apache.commons.lang3.StringUtils;

public class UIImageBridge implements JsUIImage.IUIImageBridge {
    private ImageView imageView;

    public UIImageBridge(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void setImage(String url) {
        Platform.runLater(() -> setImage(imageView, url));
    }

    /**
     * A null, empty or "undefined" value clears the image. A value starting with http or file goes
     * to the image loader with the view's fit size, where an unset fit dimension is 0. Any other
     * value is treated as an icon id and loaded at size 128.
     */
    public static void setImage(ImageView imageView, String url){
        if (StringUtils.isEmpty(url) || "undefined".equals(url)){
            imageView.setImage(null);
        }else if (url.startsWith("http") || url.startsWith("file")){
            ImageSize imageSize = new ImageSize((int) imageView.getFitWidth(), (int) imageView.getFitHeight());
            ImageLoader.getInstance().displayImage(url, imageView, imageSize);
        }else {
            imageView.setImage(LibraryIconLoader.GET.loadIconById(url, 128));
        }
    }
}
