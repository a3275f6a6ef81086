/*
 * Tag entry control: typed words become entries in an observable list, and each entry is shown as
 * a removable chip laid out in a flow before the text field. Words are committed by typing a
 * space, pressing Enter or picking an autocompletion, and each path only adds to the tags list.
 * The list listener alone creates, moves and removes chip nodes, so chip i sits at child index i
 * and the text field stays last.
 */
package com.ixvara.mementofx.ui.controls;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class TagsInput extends FlowPane {
    private final ObservableList<String> tags;
    private final TextField inputTextField;

    public ObservableList<String> getTags() {
        return tags;
    }

    public TagsInput() {
        super(Orientation.HORIZONTAL, 5, 5);

        getStyleClass().setAll("tag-input");

        tags = FXCollections.observableArrayList();

        inputTextField = new TextField();
        inputTextField.setMaxWidth(Double.MAX_VALUE);

        inputTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Typing or pasting "foo bar " adds "foo" and "bar", and empty pieces from repeated
            // spaces are skipped. Clearing is deferred because the text is being changed inside
            // its own listener.
            if (!newValue.isEmpty() && newValue.contains(" ")) {
                String[] sp = newValue.split(" ");
                for (String x : sp)
                    if (!x.isEmpty())
                        tags.add(x);
                Platform.runLater(inputTextField::clear);
            }
        });

        inputTextField.setOnAction(event -> {
            // Enter adds the whole current text as one tag, without splitting it on spaces.
            tags.add(inputTextField.getText());
            Platform.runLater(inputTextField::clear);
        });

        // keeps the tag nodes in the same order as the tags list
        tags.addListener((ListChangeListener<String>) change -> {
            while (change.next()) {
                if (change.wasPermutated()) {
                    // The permuted range of chips is rebuilt in a scratch list sized to the range
                    // and filled with nulls, so set can place each chip at the slot the
                    // permutation gives it.
                    ArrayList<Node> newSublist = new ArrayList<>(change.getTo() - change.getFrom());
                    for (int i = change.getFrom(), end = change.getTo(); i < end; ++i)
                        newSublist.add(null);
                    for (int i = change.getFrom(), end = change.getTo(); i < end; ++i)
                        newSublist.set(change.getPermutation(i), getChildren().get(i));
                    getChildren().subList(change.getFrom(), change.getTo()).clear();
                    getChildren().addAll(change.getFrom(), newSublist);
                } else {
                    // Removal runs before addition, so a replaced entry swaps its chip at the same
                    // index.
                    if (change.wasRemoved())
                        getChildren().subList(change.getFrom(), change.getFrom() + change.getRemovedSize()).clear();
                    if (change.wasAdded())
                        getChildren().addAll(change.getFrom(), change.getAddedSubList().stream().map(Tag::new).collect(Collectors.toList()));
                }
            }
        });

        getChildren().add(inputTextField);
        // The field is at least as wide as the wrap length.
        inputTextField.minWidthProperty().bind(prefWrapLengthProperty());
    }

    public TagsInput setSuggestionProvider(Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> suggestionProvider) {
        // An accepted suggestion is added as a tag the same way Enter adds one; the method returns
        // this for chaining.
        TextFields.bindAutoCompletion(inputTextField, suggestionProvider).setOnAutoCompleted(event -> {
            tags.add(inputTextField.getText());
            Platform.runLater(inputTextField::clear);
        });
        return this;
    }

    public TextField getInputTextField() {
        return inputTextField;
    }

    public void setHint(String hint) {
        inputTextField.setPromptText(hint);
    }


    private class Tag extends HBox {

        public Tag(String tag) {
            getStyleClass().setAll("tag");

            Button removeButton = new Button();
            // Removes the first entry equal to this text; the list listener then takes the chip
            // node away.
            removeButton.setOnAction(evt -> tags.remove(tag));
            removeButton.setFocusTraversable(false);
            removeButton.getStyleClass().add("transparent-button");
            removeButton.setGraphic(new ImageView("/images/toolbar/bootstrap/close_grey_18dp.png"));

            Text text = new Text(tag);
            setMargin(text, new Insets(0, 0, 0, 12));

            getChildren().addAll(text, removeButton);
        }
    }
}
