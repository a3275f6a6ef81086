/*
 * Generates test data: 8000 numbered PNG images drawn on a JavaFX canvas, and a CSV with a title
 * and an image path for each index. The two share numbering, so CSV row i names image i.png.
 */
package com.ixvara.mementofx.utils;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.stream.IntStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import javax.imageio.ImageIO;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class Tools {
    public static void generateImages() throws IOException {
        // Each file is named after its index, and the same text is drawn on the image.
        IntStream.range(0, 8000).forEach(value -> createImageFile(String.valueOf(value),new File("d:\\0\\images\\"+value+".png")));
    }

    public static void createImageFile(String text, File file) {
        Canvas cnv = new Canvas(1024,1024);
        GraphicsContext gc = cnv.getGraphicsContext2D();
        gc.setFill(Color.GREEN);
        gc.fillRect(0, 0, 1024, 1024);
        gc.setFill(Color.BLUE);
        gc.setFont(new Font(280));
        // The text baseline is at y=800 with a 280-point font, so the digits sit in the lower part
        // of the 1024×1024 green square.
        gc.fillText(text, 100, 800);

        // Canvas.snapshot must run on the JavaFX application thread.
        RenderedImage ri = SwingFXUtils.fromFXImage(cnv.snapshot(null, null), null);
        try {
            ImageIO.write(ri, "png", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("generated "+file.getName());
    }

    public static void generateTestCSV() {
        CSVFormat format;
        try {
            // withHeader makes the printer write the "title,image" row before any records.
            format = CSVFormat.newFormat(',').withRecordSeparator("\n").withHeader("title", "image");
            FileWriter writer = new FileWriter(new File("d:\\0\\images\\images.csv"));
            CSVPrinter printer = new CSVPrinter(writer, format);
            for (int i=0;i<8000;i++){
                printer.print(i);
                printer.print("file:///storage/AFAE-1406/test_images/"+i+".png");
                printer.println();
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
