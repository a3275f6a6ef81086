/*
 * Round avatar view that shows one of three things: a given image, a profile's avatar loaded
 * asynchronously, or the profile's initials on a circle colored from those initials. All sizes
 * come from the pane's preferred width and height at call time, so these must be set before a load
 * call. Each load adds children without clearing old ones.
 */
package com.ixvara.mementofx.ui.controls;

import com.ixvara.memento.client3.model.UserProfileModel3;
import com.ixvara.mementofx.utils.ColorUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;

import org.jetbrains.annotations.NotNull;

public class UserAvatarView extends StackPane {
    public static DisplayImageOptions avatarsDisplayOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();

    public void load(Image image) {
        Circle circle = createCircle();
        ImageView iv = createImageView(circle);
        iv.setImage(image);

        getChildren().add(iv);
    }

    public void load(UserProfileModel3 profile) {
        Circle circle = createCircle();
        if (profile.getAvatar() != null) {
            ImageView iv = createImageView(circle);
            // The loader fills the view once the image is ready, decoded for the preferred size
            // and using the shared caching options.
            ImageLoader.getInstance().displayImage(profile.getAvatar(), iv, new ImageSize((int) getPrefWidth(), (int) getPrefHeight()), avatarsDisplayOptions);
            getChildren().add(iv);
        } else {
            // no avatar: show the initials on a colored circle
            StringBuilder nameBuilder = new StringBuilder();
            // Takes the first character of each space-separated word, so "Ada Mary Lee" gives
            // "AML"; empty pieces from double spaces are skipped.
            for(String part : profile.getDisplayName().split(" ")) {
                if (part.length() > 0) {
                    nameBuilder.append(part.charAt(0));
                }
            }
            Text txtInit = new Text(nameBuilder.toString().toUpperCase());
            txtInit.setTextAlignment(TextAlignment.CENTER);
            txtInit.setBoundsType(TextBoundsType.VISUAL);
            // Font size follows the width: a preferred width of 48 gives 30.
            txtInit.setFont(new Font("Roboto Thin", getPrefWidth() - 18));
            txtInit.setFill(Color.WHITE);
            // The color key is the initials before upper-casing, so the same initials typed in a
            // different case can give a different color.
            circle.setFill(ColorUtils.colorFromInt(ColorGenerator.MATERIAL.getColor(nameBuilder.toString())));

            getChildren().addAll(circle, txtInit);
            setAlignment(Pos.CENTER);
        }
    }

    @NotNull
    public ImageView createImageView(Circle circle) {
        ImageView iv = new ImageView();
        iv.setFitWidth(getPrefWidth());
        iv.setFitHeight(getPrefHeight());
        iv.setPreserveRatio(true);
        // The circle clips the image to a round shape and is not itself added as a child here.
        iv.setClip(circle);
        return iv;
    }

    @NotNull
    public Circle createCircle() {
        // Centered in the preferred bounds, with a radius of half the width.
        return new Circle(getPrefWidth() / 2, getPrefHeight() / 2, getPrefWidth() / 2);
    }

    public static class ColorGenerator {
        public static ColorGenerator MATERIAL = create(Arrays.asList(
                0xffe57373,
                0xfff06292,
                0xffba68c8,
                0xff9575cd,
                0xff7986cb,
                0xff64b5f6,
                0xff4fc3f7,
                0xff4dd0e1,
                0xff4db6ac,
                0xff81c784,
                0xffaed581,
                0xffff8a65,
                0xffd4e157,
                0xffffd54f,
                0xffffb74d,
                0xffa1887f,
                0xff90a4ae
        ));

        public static ColorGenerator create(List<Integer> colorList) {
            return new ColorGenerator(colorList);
        }

        private final List<Integer> mColors;

        private ColorGenerator(List<Integer> colorList) {
            mColors = colorList;
        }

        /**
         * Maps a key to a fixed palette slot by its hash: for "JS" the hash is 2377 and 2377 % 17
         * = 14, so the fifteenth color is used.
         */
        public int getColor(Object key) {
            return mColors.get(Math.abs(key.hashCode()) % mColors.size());
        }
    }
}
