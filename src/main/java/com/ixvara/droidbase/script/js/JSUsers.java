/*
 * Exposes user profiles to scripts: init gives a node its profile, setNext links the node after
 * it, and a script steps along until hasNext is false. The getters and the string conversion read
 * the profile on each call, so init must come first.
 */
package com.ixvara.droidbase.script.js;

import com.ixvara.memento.client3.model.UserProfileModel3;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSGetter;

/**
 * Script-visible user profile; the users of one field form a singly linked chain through next,
 * walked with hasNext and next.
 */
public class JSUsers extends ScriptableObject {
    private UserProfileModel3 profile;
    private JSUsers next;

    public void init(UserProfileModel3 profile) {
        this.profile = profile;
    }

    /**
     * Returns this, so a chain can be built in one expression, such as
     * first.setNext(second.setNext(third)).
     */
    public JSUsers setNext(JSUsers next) {
        this.next = next;
        return this;
    }

    @JSGetter
    public Boolean hasNext() {
        return next != null;
    }

    @JSGetter
    public JSUsers next() {
        return next;
    }

    @JSGetter
    public String username() {
        return profile.getUsername();
    }

    @JSGetter
    public String fullname() {
        return profile.getName();
    }

    @JSGetter
    public String email() {
        return profile.getEmail();
    }

    @Override
    public String getClassName() {
        return "JSUser";
    }

    @Override
    public String toString() {
        return profile.getUsername();
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        return toString();
    }
}
