/*
 * Reuses the radio-button dependency behaviour unchanged, registering it under its own type code.
 */
package com.ixvara.mementofx.depends;

public class CheckBoxesContentDependType extends RadioButtonsContentDependType {

    @Override
    public String getCode() {
        return "com.ixvara.droidbase.depend.CheckBoxesContentDependType";
    }
}
