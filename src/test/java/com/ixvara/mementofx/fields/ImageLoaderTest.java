/*
 * Checks how an image field's card view loads its file through the Universal Image Loader
 * singleton. A readable PNG arrives scaled down. A missing file is replaced by an error row that
 * keeps the caption. The loader is set up once, with a disk cache under the app directory, an LRU
 * memory cache and options that cache on both, before any card view is built. Each test builds the
 * view on the FX thread, then polls from the test thread until the loader's asynchronous result
 * appears in the scene graph.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.MementoTestSupport;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.utils.SystemUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageLoaderTest {

    @BeforeAll
    static void setUp() throws Exception {
        // The environment is started before the loader is configured below. The memory cache limit
        // of 10485760 is 10 × 1024 × 1024 bytes.
        MementoTestSupport.start(true);
        // As MementoApp.initImageLoader sets it up.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder()
                .diskCache(new UnlimitedDiskCache(new File(SystemUtils.getAppDir(), "cache/images"), new Md5FileNameGenerator()))
                .memoryCache(new LruMemoryCache(10485760))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build())
                .build());
    }

    /**
     * Shows an image with no caption, so no attributes are set on the field.
     */
    private static Pane showImageField(File file) throws Throwable {
        return showImageField(file, null);
    }

    /**
     * The card view of an image field holding the file, with the caption if one is given, as an
     * entry's view shows it.
     */
    private static Pane showImageField(File file, String caption) throws Throwable {
        FieldTemplate photo = MementoTestSupport.template("lib", "Photo", "ft_img", 0);
        EntryField field = EntryField.createDefault(photo);
        field.getContent().setStringContent(file.toURI().toString());
        if (caption != null) {
            // The caption goes under key 0, next to the single image this field holds.
            ImageFieldController.ImageFieldAttributes attributes = new ImageFieldController.ImageFieldAttributes();
            attributes.captions.put(0, caption);
            field.setAttributes(attributes);
        }
        // The AtomicReference carries the view out of the lambda, which runs on the FX thread and
        // can't assign a local variable.
        AtomicReference<Node> view = new AtomicReference<>();
        MementoTestSupport.onFx(() -> view.set(photo.getController().createCardView(field, new VBox())));
        // The tests read the first child of the returned pane. It is an ImageView when loading
        // succeeds and an HBox holding the error label when it fails.
        return (Pane) ((Pane) view.get()).getChildren().get(0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, which is about ten seconds. The final assert makes
        // a timeout fail while the condition is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void localImageFileIsShownScaledDownToTheRequestedSize() throws Throwable {
        // A name with a space: the field hands the loader a decoded file URI.
        File file = new File(SystemUtils.getAppDir(), "my photo.png");
        // The blank image is 1000 × 500, a 2:1 ratio, so any downscale keeps the height at half
        // the width.
        ImageIO.write(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), "png", file);

        ImageView imageView = (ImageView) showImageField(file).getChildren().get(0);
        // Loading is asynchronous, so the image stays null until the loader delivers it.
        waitFor(() -> imageView.getImage() != null);

        Image image = imageView.getImage();
        // The card asks for twice its 383 pixel width.
        assertEquals(766, image.getWidth());
        // With the width capped at 766, the 2:1 image comes out as 766 × 383.
        assertEquals(383, image.getHeight());
    }

    @Test
    void missingImageFileShowsTheLoadError() throws Throwable {
        // This file is never written, so the loader can't read it.
        Pane imagePane = showImageField(new File(SystemUtils.getAppDir(), "missing.png"));
        waitFor(() -> imagePane.getChildren().get(0) instanceof HBox);

        Label error = (Label) ((HBox) imagePane.getChildren().get(0)).getChildren().get(0);
        // The label ends with the loader's failure type, IO_ERROR for a file that can't be read.
        // The full text is passed as the assertion message, so it shows when the test fails.
        assertTrue(error.getText().endsWith("IO_ERROR"), error.getText());
    }

    /**
     * An image that fails to load still shows its caption below the load error.
     */
    @Test
    void missingImageFileKeepsItsCaption() throws Throwable {
        Pane imagePane = showImageField(new File(SystemUtils.getAppDir(), "missing-captioned.png"), "Front door");
        waitFor(() -> imagePane.getChildren().get(0) instanceof HBox);

        // The caption is looked up by id anywhere under the image pane. A null lookup is turned
        // into null text, so a missing label fails the equality check instead of throwing.
        Label caption = (Label) imagePane.lookup("#image_caption_label");
        assertEquals("Front door", caption == null ? null : caption.getText());
    }
}
