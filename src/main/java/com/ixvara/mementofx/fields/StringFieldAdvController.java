package com.ixvara.mementofx.fields;

/**
 * String field without single-line and autocomplete options
 */
public class StringFieldAdvController extends StringFieldController {

    /**
     * Turns off the single-line option offered by StringFieldController.
     */
    @Override
    protected boolean isHaveSingleLineOptions() {
        return false;
    }

    /**
     * Turns off the autocomplete option as well.
     */
    @Override
    protected boolean isHaveAutocompleteOptions() {
        return false;
    }

}
