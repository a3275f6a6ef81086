/*
 * Stores a checklist field as a JSON array of text-and-checked pairs and turns it into read-only
 * checkboxes, an editable list of rows, plain text and a script list. getItems reads the decrypted
 * field content and is the shared entry point for every read path. In edit mode a VBox holds one
 * HBox row per item followed by the add button as its last child. The code that inserts rows,
 * reads text back and validates all depends on that button staying last. getCardEditText walks the
 * rows back into JSON, keeping only items with text.
 */
package com.ixvara.mementofx.fields;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.script.js.JSListItem;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.mementofx.csv.parsers.DynamicListFieldParser;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.ui.EntryLayoutBuilder;
import com.ixvara.resources.CommonStrings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.CustomTextField;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

public class DynamicListFieldController extends StringFieldAdvController {

  /**
   * One checklist entry; the serialized names make each item encode as a JSON object with keys "t"
   * for the text and "c" for the checked flag.
   */
  public static class ListItem implements Serializable {
    @SerializedName("t")
    private String text;

    @SerializedName("c")
    private boolean checked;

    public ListItem(String text, boolean checked) {
      this.text = text;
      this.checked = checked;
    }

    public String getText() {
      return text;
    }

    public ListItem setText(String text) {
      this.text = text;
      return this;
    }

    public boolean isChecked() {
      return checked;
    }

    public ListItem setChecked(boolean checked) {
      this.checked = checked;
      return this;
    }

    @Override
    public String toString() {
      // A checked "milk" gives "* milk" and an unchecked one gives "- milk".
      return (checked ? "*" : "-") + " " + text;
    }
  }

  @Override
  public String getTitle() {
    return "field.type.dynamic_list";
  }

  @Override
  public String getCode() {
    return "ft_dynamic_list";
  }

  /**
   * Empty content or malformed JSON both yield an empty mutable list, while parsed content comes
   * back through Arrays.asList as a fixed-size list.
   */
  public List<ListItem> getItems(EntryField field) {
    try {
      String stringData = getDecryptedStringContent(field);
      return CommonUtils.isEmpty(stringData) ? new ArrayList<>() : Arrays.asList(ModelUtils.gson.fromJson(stringData, ListItem[].class));
    } catch (JsonSyntaxException e) {
      return new ArrayList<>();
    }
  }

  @Override
  public boolean isGrouped() {
    return false;
  }

  @Override
  public boolean isSorted() {
    return false;
  }

  @Override
  public boolean isCanBeUnique() {
    return false;
  }

  @Override
  public FieldUsage[] listRoles() {
    return new FieldUsage[]{FieldUsage.NOT_USAGE};
  }

  @Override
  public Node createCardView(EntryField field, Pane parent) {
    VBox container = new VBox();
    getItems(field).forEach(i -> {
      CheckBox checkBox = new CheckBox();
      // Disabled so the card only displays state; the opacity style keeps disabled boxes from
      // rendering faded.
      checkBox.setSelected(i.checked);
      checkBox.setDisable(true);
      checkBox.setText(i.text);
      checkBox.setStyle("-fx-font-size:14;-fx-opacity: 1");
      checkBox.setWrapText(true);
      container.getChildren().add(checkBox);
    });
    return container;
  }

  @Override
  public Node createCardEdit(EntryField field, Pane parent) {
    VBox container = new VBox(5);

    List<ListItem> items = getItems(field);
    // A field with no items still gets one blank row so there is somewhere to type.
    if (items.isEmpty()) {
      container.getChildren().add(createListItemNode(container, field, new ListItem("", false)));
    } else {
      items.forEach(i -> container.getChildren().add(createListItemNode(container, field, i)));
    }

    Button newListItemButton = new Button(CommonStrings.getString("field.type.dynamic_list.add"));
    // The insert index is computed at click time as the button's own position, so the new row
    // lands just above the button. With two rows plus the button, size 3 gives index 2.
    newListItemButton.setOnAction(event -> addNewListItem(field, container, container.getChildren().size() - 1));
    newListItemButton.setMinWidth(EntryLayoutBuilder.FIELD_BUTTON_MIN_WIDTH);

    container.getChildren().add(newListItemButton);
    setEditWidth(field, container);
    return container;
  }

  @Override
  protected String getCardEditText(Node node) {
    Pane root = (Pane) node;
    // the last child is the "add" button, not a list item
    Object[] items = IntStream.range(0, root.getChildren().size() - 1)
            .mapToObj(i -> (root.getChildren().get(i)))
            .map(this::createFromNode)
            .filter(i -> StringUtils.isNotEmpty(i.text))
            .toArray();
    // Returns null rather than "[]" when every row is blank, so an all-empty list is saved as no
    // value.
    return items.length > 0 ? ModelUtils.gson.toJson(items) : null;
  }

  private ListItem createFromNode(Node node) {
    // Finds the text field by the "text" id given in createListItemNode, and the checkbox is read
    // from that field's left slot.
    CustomTextField textField = (CustomTextField) node.lookup("#text");
    CheckBox checkBox = (CheckBox) textField.getLeft();
    return new ListItem(textField.getText(), checkBox.isSelected());
  }

  private void addNewListItem(EntryField field, VBox container, int index) {
    Node node = createListItemNode(container, field, new ListItem("", false));
    container.getChildren().add(index, node);
    // Focus is requested later on the FX thread because the new node is not yet laid out when it
    // is inserted.
    Platform.runLater(() -> node.lookup("#text").requestFocus());
  }

  private Node createListItemNode(VBox container, EntryField field, ListItem item) {
    HBox hbox = new HBox(3);
    hbox.setAlignment(Pos.CENTER_LEFT);
    // Holds the item the row was built from; edits are read from the controls, not from this
    // object.
    hbox.setUserData(item);

    CheckBox checkBox = new CheckBox();
    checkBox.setSelected(item.checked);
    // Kept out of tab order so Tab moves between text fields; the tooltip names the keyboard
    // toggle instead.
    checkBox.setFocusTraversable(false);
    checkBox.setCursor(Cursor.HAND);
    checkBox.setTooltip(new Tooltip("Ctrl + Enter"));

    CustomTextField customTextField = new CustomTextField();
    customTextField.setLeft(checkBox);
    customTextField.setId("text");
    customTextField.setText(item.text);
    customTextField.setOnKeyPressed(event -> {
      if (event.getCode() == KeyCode.ENTER) {
        if (event.isControlDown()) {
          checkBox.setSelected(!checkBox.isSelected());
        } else {
          // Plain Enter inserts a blank row directly below the current one and focuses it, while
          // Ctrl+Enter only toggles the checkbox.
          addNewListItem(field, container, container.getChildren().indexOf(hbox) + 1);
        }
      }
    });

    hbox.getChildren().add(customTextField);
    HBox.setHgrow(customTextField, Priority.ALWAYS);

    Button deleteButton = new Button("", new ImageView("/images/toolbar/delete-16.png"));
    deleteButton.getStyleClass().add("transparent-button");
    deleteButton.setOnAction(event -> deleteListItem(hbox));
    deleteButton.setFocusTraversable(false);
    hbox.getChildren().add(deleteButton);

    setEditWidth(field, hbox);
    return hbox;
  }

  private void deleteListItem(HBox listItemNode) {
    Pane parent = (Pane) listItemNode.getParent();
    int index = parent.getChildren().indexOf(listItemNode);
    parent.getChildren().remove(index);
    // Focus moves to whatever now sits at the removed row's index: the next row, or the add button
    // when the last row was deleted. It falls back to the first child if the index is past the
    // end.
    parent.getChildren().get(index < parent.getChildren().size() ? index : 0).requestFocus();
  }

  @Override
  public void setEditFieldChangeListener(Node node, EntryField field, Callback<EntryField, Void> listener) {
    VBox root = (VBox) node;
    // Fires on every row insertion or removal in the container, including a removal caused by the
    // delete button.
    root.getChildren().addListener((ListChangeListener<Object>) c -> listener.call(field));
  }

  @Override
  public boolean bindEditValidator(Node node, BooleanProperty property) {
    // The add button counts as one child, so the field is valid only while at least one row
    // exists. One row plus the button gives size 2, which is greater than 1.
    property.bind(Bindings.size(((VBox) node).getChildren()).greaterThan(1));
    return true;
  }

  @Override
  public FieldTitlePosition getEditFieldTitlePosition(EntryField field) {
    return FieldTitlePosition.LEFT_TOP;
  }

  @Override
  public String getStringValue(EntryField field) {
    // Two items give for example "* milk\n- eggs", one line per item in stored order.
    return getItems(field).stream().map(ListItem::toString).collect(Collectors.joining("\n"));
  }

  @Override
  public Object getJavaScriptValue(EntryField field, Scriptable scope) {
    return new ScriptableList(scope, getItems(field).stream().map(item -> {
      JSListItem jsItem = new JSListItem();
      jsItem.init(item.getText(), item.isChecked());
      // Each item gets the scope's prototype and parent so scripts can use it like a native
      // object.
      ScriptRuntime.setObjectProtoAndParent(jsItem, scope);
      return jsItem;
    }).collect(Collectors.toList()));
  }

  @Override
  public IFieldParser getFieldParser() {
    return new DynamicListFieldParser();
  }

  @Override
  protected boolean isHaveDefaultValueOptions() {
    return false;
  }

  @Override
  public boolean isCanBeReadonly() {
    return false;
  }
}
