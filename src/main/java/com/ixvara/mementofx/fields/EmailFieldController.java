/*
 * Treats an email address as a single-line text field with its own edit icon. On the card it shows
 * a link that opens the address through a "mailto:" URI, and in tables it uses an email-specific
 * cell.
 */
package com.ixvara.mementofx.fields;

import com.ixvara.mementofx.db.models.Entry;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.ui.table.EmailTableCell;
import com.ixvara.mementofx.utils.URIUtils;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import org.controlsfx.control.HyperlinkLabel;

public class EmailFieldController extends StringFieldAdvController {

  @Override
  public String getTitle() {
    return "field.type.email";
  }

  @Override
  public String getCode() {
    return "ft_email";
  }

  @Override
  protected boolean isSingleLine(FieldTemplate template) {
    return true;
  }

  @Override
  protected Image getEditFieldImage(EntryField field) {
    return new Image("/images/controls/email-16.png");
  }

  @Override
  public Node createCardView(EntryField field, Pane parent) {
    // The brackets make HyperlinkLabel render the whole address as one clickable link.
    HyperlinkLabel label = new HyperlinkLabel("[" + getStringValue(field) + "]");
    label.setOnAction(event -> {
      // The value is read again at click time rather than captured when the card is built.
      URIUtils.openURI("mailto:" + getStringValue(field));
    });
    return label;
  }

  @Override
  protected TableCell<Entry, String> createTableCell(FieldTemplate field, StringFieldController.AutoCompletionSuggestionProvider suggestionProvider) {
    return new EmailTableCell<>();
  }
}
