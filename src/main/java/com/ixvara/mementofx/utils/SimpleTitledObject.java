/*
 * Wraps a fixed title so it can be used wherever an ITitledObject is needed.
 */
package com.ixvara.mementofx.utils;

import com.ixvara.droidbase.utils.ITitledObject;

public class SimpleTitledObject implements ITitledObject {
    private String title;

    public SimpleTitledObject(String title){
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
