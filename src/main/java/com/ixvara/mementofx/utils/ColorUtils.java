package com.ixvara.mementofx.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javafx.scene.paint.Color;

/**
 * Colors are stored as ARGB ints, 8 bits per channel with alpha in the top byte (0xFF0000FF is
 * opaque blue).
 */
public class ColorUtils {

    public static Color colorFromInt(int color) {
        // Alpha becomes opacity in 0..1, e.g. 0x80 gives 128/255, about 0.502. The other channels
        // are masked to their byte and passed as 0..255.
        return Color.rgb((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, ((color >>> 24) & 0xFF) / 255.0);
    }

    public static int colorToInt(Color color) {
        // Opacity takes the top byte, so any color with opacity above about 0.5 gives a negative
        // int, e.g. opaque blue is 0xFF0000FF.
        return (toByte(color.getOpacity()) << 24) | (toByte(color.getRed()) << 16)
                | (toByte(color.getGreen()) << 8) | toByte(color.getBlue());
    }

    /**
     * Six hex digits RRGGBB without '#', e.g. "FF0000" for red. Opacity is left out.
     */
    public static String getHexString(Color color) {
        return String.format("%02X%02X%02X", toByte(color.getRed()), toByte(color.getGreen()), toByte(color.getBlue()));
    }

    /**
     * True when light text reads better on the color, by perceived brightness.
     */
    public static boolean isColorDark(Color color) {
        // The weights add up to 1, so mid grey (0.5, 0.5, 0.5) gives exactly 0.5 and counts as not
        // dark.
        return 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue() < 0.5;
    }

    /**
     * An AWT image of the given size filled with the color, for reports.
     */
    public static Image createColorRect(Color color, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The flag keeps the alpha byte; without it the AWT color would come out opaque.
        g.setColor(new java.awt.Color(colorToInt(color), true));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    private static int toByte(double channel) {
        // Rounds to the nearest byte, e.g. 0.5 gives 128 (127.5 rounded up) rather than 127.
        return (int) Math.round(channel * 255);
    }
}
