/*
 * Lets an exporter expose its formatter's options node and default options through default methods
 * that delegate to getFieldFormatter. Exporters that keep the null default get no options node and
 * null options.
 */
package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

public interface IFormatted<T extends IFieldFormatter.IFieldFormatterOptions> {

    default Node createParserOptionsNode(SimpleObjectProperty<T> options, CSVDialogControllerBase controller) {
        IFieldFormatter<T> formatter = getFieldFormatter();
        return formatter != null ? formatter.createFormatterOptionsNode(options, controller) : null;
    }

    default T getDefaultParserOptions() {
        IFieldFormatter<T> formatter = getFieldFormatter();
        return formatter != null ? formatter.getDefaultFormatterOptions() : null;
    }

    /**
     * Returns a raw type, so the compiler does not check the formatter's options type against T.
     */
    default IFieldFormatter getFieldFormatter() { return null; }
}
