/*
 * Stores a tags field as one string of tags joined by a single space, and converts between that
 * string and list-based editors, card views, table columns and script values. getTags splits the
 * stored text and is the read path for the card view, string values, script values and table
 * cells. getCardEditText, the table edit commit and the script parser join a list back with the
 * same delimiter. Suggestions come from the tags found in the contents listed for the field's
 * template, gathered by getExistsTags. Pressing a tag in a card or table cell posts a quick filter
 * for that tag in the entry's library.
 */
package com.ixvara.mementofx.fields;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.ixvara.droidbase.script.js.ScriptUtils;
import com.ixvara.droidbase.script.js.ScriptableList;
import com.ixvara.droidbase.utils.CommonUtils;
import com.ixvara.droidbase.utils.MyUUIDGenerator;
import com.ixvara.mementofx.MementoApp;
import com.ixvara.mementofx.csv.parsers.IFieldParser;
import com.ixvara.mementofx.csv.parsers.StringFieldParser;
import com.ixvara.mementofx.db.models.EntryField;
import com.ixvara.mementofx.db.models.FieldTemplate;
import com.ixvara.mementofx.db.models.LibraryFilter;
import com.ixvara.mementofx.db.models.LocalLibrary;
import com.ixvara.mementofx.db.models.ModelUtils;
import com.ixvara.mementofx.events.SetLibraryQuickFilterEvent;
import com.ixvara.mementofx.filters.IFieldFilter;
import com.ixvara.mementofx.filters.TagsFieldFilter;
import com.ixvara.mementofx.groups.IFieldGroupBuilder;
import com.ixvara.mementofx.groups.MultipleValuesGroupBuilder;
import com.ixvara.mementofx.ui.controls.TagsInput;
import com.ixvara.mementofx.ui.table.FieldTableColumn;
import com.ixvara.mementofx.ui.table.TagsTableCell;
import com.ixvara.mementofx.utils.TableUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Scriptable;

public class TagsFieldController extends StringFieldController
        implements IMultipleValuesFieldType {
    /**
     * The only separator used when tags are joined and when stored text is split; String.split
     * reads it as a regular expression, and a single space matches just that character.
     */
    private static final String TAGS_DELIMITER = " ";

    @Override
    public String getTitle() {
        return "field.type.tags";
    }

    @Override
    public String getCode() {
        return "ft_tags";
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    @Override
    protected boolean isHaveSingleLineOptions() {
        return false;
    }

    @Override
    protected boolean isHaveAutocompleteOptions() {
        return false;
    }

    /**
     * Returns a new, growable empty list for empty text; otherwise the fixed-size list from
     * Arrays.asList. Example: "red  blue" with two spaces yields ["red", "", "blue"], because
     * split keeps inner empty pieces and drops only trailing ones.
     */
    public List<String> getTags(final EntryField field) {
        String text = getStringValue(field);
        if (CommonUtils.isEmpty(text)) {
            return new ArrayList<>();
        }
        return Arrays.asList(text.split(TAGS_DELIMITER));
    }

    @Override
    public Node createCardEdit(final EntryField field, Pane parent) {
        final TagsInput tagsInput = new TagsInput();
        tagsInput.setHint(field.getTemplate().getHint());
        // The provider gets the input's own tag list through setExclude, and it is built before
        // the current tags are added below.
        tagsInput.setSuggestionProvider(createTagsSuggestionProvider(field, tagsInput));
        tagsInput.getTags().addAll(getTags(field));
        // Binding the wrap length to the control width makes the tags flow onto new lines instead
        // of widening the card.
        tagsInput.prefWrapLengthProperty().bind(tagsInput.widthProperty());
        setEditWidth(field, tagsInput);
        return tagsInput;
    }

    @Override
    public boolean bindEditValidator(Node control, BooleanProperty validationProperty) {
        // The field counts as valid only while the input holds at least one tag, and the binding
        // updates as tags are added or removed.
        validationProperty.bind(Bindings.isNotEmpty(((TagsInput)control).getTags()));
        return true;
    }

    @Override
    public void setCardEditValue(EntryField field, Node control, Object value) {
        final TagsInput tagInput = (TagsInput) control;
        // Old tags are cleared first, so a null value leaves the input empty.
        tagInput.getTags().clear();
        if (value == null) {
            return;
        }
        // Any of space, comma or period separates tags, so "a,b c" gives ["a", "b", "c"]; the
        // splitter keeps empty parts, so "a, b" gives ["a", "", "b"].
        List<String> tags = Splitter.on(CharMatcher.anyOf(" ,.")).splitToList(Objects.toString(value));
        tagInput.getTags().addAll(tags);
    }

    @Override
    public Node createCardView(EntryField field, Pane parent) {
        // Horizontal flow with 5-pixel gaps between tags on both axes.
        FlowPane flowPane = new FlowPane(Orientation.HORIZONTAL, 5, 5);
        getTags(field).forEach(tag -> flowPane.getChildren().add(new TagView(field, tag)));
        return flowPane;
    }

    @Override
    public List<String> getStringValues(EntryField field) {
        return getTags(field);
    }

    /**
     * A non-focusable button per tag; pressing it posts a quick filter event for the entry's
     * library that filters by that tag.
     */
    private static class TagView extends Button {
        public TagView(final EntryField field, final String tag) {
            setText(tag);
            setFocusTraversable(false);
            setOnAction(event -> MementoApp.postEvent(
                    new SetLibraryQuickFilterEvent(createTagFilter(field, tag), field.getLibUUID())));
        }
    }

    /**
     * Builds an AND group holding one item, whose rule matches the tag on this field's template,
     * and names the filter "#" plus the tag, so "work" becomes "#work"; each call gets a freshly
     * generated id.
     */
    private static LibraryFilter createTagFilter(final EntryField field, final String tag) {
        LibraryFilter.FilterGroup group = new LibraryFilter.FilterGroup(LibraryFilter.FilterGroup.GROUP_BY_AND);
        group.getChilds().add(new LibraryFilter.FilterItem(field.getTemplate().getUuid(),
                new TagsFieldFilter.LibraryFilterTagsRule().addTag(tag)));
        return new LibraryFilter(MyUUIDGenerator.generate(), "#" + tag, group);
    }

    private Callback<AutoCompletionBinding.ISuggestionRequest, Collection<String>> createTagsSuggestionProvider(EntryField field, TagsInput tagsInput) {
        return new AutoCompletionSuggestionProvider(getExistsTags(field.getTemplate())).setExclude(tagsInput.getTags());
    }

    @NotNull
    public Set<String> getExistsTags(FieldTemplate fieldTemplate) {
        // A HashSet keeps each tag once across all contents and keeps no order; empty contents are
        // skipped before splitting.
        Set<String> tags = new HashSet<>();
        for (String content : ModelUtils.listStringContentByTemplate(fieldTemplate)) {
            if (StringUtils.isEmpty(content)) {
                continue;
            }
            for (String tag : content.split(TAGS_DELIMITER)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    @Override
    public FieldTitlePosition getEditFieldTitlePosition(final EntryField field) {
        return FieldTitlePosition.LEFT_TOP;
    }

    /**
     * onChange is called once for each change notification of the tag list, whether tags were
     * added, removed or replaced.
     */
    @Override
    public void setEditFieldChangeListener(Node control, EntryField field, Callback<EntryField,Void> onChange) {
        ((TagsInput)control).getTags().addListener((ListChangeListener<Object>) c -> onChange.call(field));
    }

    @Override
    public Control getControlForValidationDecorator(Node control) {
        // The validation decorator is attached to the inner text field rather than to the whole
        // tag container.
        return ((TagsInput)control).getInputTextField();
    }

    @Override
    protected String getCardEditText(Node editNode) {
        // Joins with the same space getTags splits on, so a list of tags without spaces reads back
        // unchanged after saving.
        return ((TagsInput)editNode).getTags().stream().collect(Collectors.joining(TAGS_DELIMITER));
    }

    @Override
    public IFieldFilter getFilter() {
        return new TagsFieldFilter();
    }

    @Override
    public Object getJavaScriptValue(EntryField field, Scriptable scope) {
        // The cast through List<?> only changes the static type so the tag strings can be passed
        // as a list of objects.
        return new ScriptableList(scope, (List<Object>) (List<?>)getTags(field));
    }

    @Override
    public IFieldParser getFieldParser() {
        return new StringFieldParser() {
            @Override
            public String javaScriptObjectToString(Object result) {
                final List<Object> list = ScriptUtils.toList(result);
                // A script result that converts to a list is stored as its elements' toString
                // values joined by a space, so ["a", "b"] becomes "a b"; a null list falls back to
                // the plain string conversion.
                return list != null ? list.stream().map(Object::toString).collect(Collectors.joining(TAGS_DELIMITER)) :
                        super.javaScriptObjectToString(result);
            }
        };
    }

    @Override
    public IFieldGroupBuilder getGroupBuilder() {
        return new MultipleValuesGroupBuilder();
    }

    @Override
    public FieldTableColumn<?> createTableColumn(final FieldTemplate field, LocalLibrary library) {
        // Existing tags are gathered once, when the column is created, so tags saved afterwards
        // are not suggested by this column's cells.
        TagsCellSuggestionProvider suggestionsProvider = new TagsCellSuggestionProvider(getExistsTags(field));
        FieldTableColumn<List<String>> column = new FieldTableColumn<>(field);
        // Each cell value is the tag list read from the row entry's field with this template's id.
        column.setCellValueFactory(param -> new SimpleObjectProperty<>(
                getTags(param.getValue().getField(field.getUuid()))
        ));
        // Pressing a tag in a table cell posts the same kind of quick filter as a TagView in the
        // card view.
        column.setCellFactory(param ->
                new TagsTableCell<>(
                        (entry, s, anchor) -> MementoApp.postEvent(new SetLibraryQuickFilterEvent(
                                createTagFilter(entry.getField(field.getUuid()), s), field.getLibUUID())),
                        cell -> null,
                        suggestionsProvider));
        // On commit the edited list is joined with a space and written to the entry through
        // setTextToContent.
        column.setOnEditCommit(TableUtils.createOnEditHandler(library, field, (v, inst) -> setTextToContent(inst, String.join(TAGS_DELIMITER, v))));
        return column;
    }


    /**
     * Suggests completions for the last space-separated word of the cell text.
     */
    private static class TagsCellSuggestionProvider extends AutoCompletionSuggestionProvider {
        public TagsCellSuggestionProvider(Collection<String> values) {
            super(values);
        }

        @Override
        protected String getInputText(AutoCompletionBinding.ISuggestionRequest param) {
            // A trailing space means a new tag is being started, so the prefix is empty; "red "
            // gives "" while "red bl" gives "bl".
            if (param.getUserText().length() > 0 && param.getUserText().endsWith(TAGS_DELIMITER)) {
                return "";
            }
            final String[] words = param.getUserText().split(TAGS_DELIMITER);
            // Empty text splits into one empty string, so the guard only covers a result with no
            // words at all.
            return (words.length > 0) ? words[words.length - 1].trim() : "";
        }
    }

}
