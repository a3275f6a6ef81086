/*
 * Object-list cell for file URIs that draws each object with a fixed attachment icon. Naming,
 * opening and creating objects come from the supplied converter, opener and creator.
 */
package com.ixvara.mementofx.ui.table;

import com.ixvara.mementofx.db.models.Entry;

import java.net.URI;
import java.util.List;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.util.StringConverter;

public class FileTableCell<E extends Entry> extends ObjectsTableCell<E, URI>  {

    public FileTableCell(StringConverter<URI> nameConverter, IObjectOpener<E, URI> objectOpener, Function<ObjectsTableCell<E, URI>, List<URI>> objectCreator) {
        super(nameConverter, objectOpener, objectCreator);
    }

    @Override
    protected Node createObjectNodeGraphics(E row, URI obj) {
        // The icon is the same whatever the row and URI.
        return new ImageView("/images/toolbar/attach-16.png");
    }

}
