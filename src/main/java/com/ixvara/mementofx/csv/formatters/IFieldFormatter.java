package com.ixvara.mementofx.csv.formatters;

import com.ixvara.mementofx.controllers.CSVDialogControllerBase;

import java.io.Serializable;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;

public interface IFieldFormatter<T extends IFieldFormatter.IFieldFormatterOptions> {
    Node createFormatterOptionsNode(SimpleObjectProperty<T> options, CSVDialogControllerBase controller);
    T getDefaultFormatterOptions();

    /**
     * Serializable marker for options objects; each formatter defines its own fields.
     */
    interface IFieldFormatterOptions extends Serializable {}
}
