package com.ixvara.mementofx.groups;

import java.util.List;

import javafx.util.StringConverter;

/**
 * A group builder whose options are a fixed list of codes.
 */
public interface IFieldGroupEnumeratedBuilder extends IFieldGroupBuilder {

    /**
     * The option codes in lower case, starting with "none" for no grouping.
     */
    List<String> getGroupTypesWithEmpty();

    /**
     * Gives the label shown for each option code in the option editor.
     */
    StringConverter<String> createGroupTypesStringConverter();
}
