/*
 * Provides a single-line phone-number text field on top of StringFieldAdvController. The card view
 * is a hyperlink label that opens the number as a tel: URI, edit controls carry a phone icon, and
 * table cells are PhoneTableCell instances.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.table.PhoneTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import org.controlsfx.control.HyperlinkLabel;

public class PhoneFieldController extends StringFieldAdvController {
    @Override
    public String getTitle() {
        return "field.type.phone";
    } //NON-NLS

    @Override
    public String getCode() {
        return "ft_phone";
    } //NON-NLS

    @Override
    protected Image getEditFieldImage(EntryField field) {
        return new Image("/images/controls/phone-16.png");
    }

    @Override
    protected boolean isSingleLine(FieldTemplate template) {
        return true;
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // HyperlinkLabel treats text inside square brackets as the clickable part, so the whole
        // number becomes one link.
        HyperlinkLabel label = new HyperlinkLabel("[" + getStringValue(field) + "]");

        label.setOnAction(event -> {
            // The number is read again at click time and appended unchanged after the tel: scheme.
            URIUtils.openURI("tel:" + getStringValue(field));
        });
        return label;
    }

    @Override
    protected TableCell<Entry, String> createTableCell(FieldTemplate field, StringFieldController.AutoCompletionSuggestionProvider suggestionProvider) {
        // The suggestion provider is ignored, so phone cells get no autocompletion.
        return new PhoneTableCell<>();
    }
}
