/*
 * Wraps one contact's name, phone and email as a Rhino scriptable object, and chains contacts
 * through next into a singly linked list that scripts walk with hasNext and next. call and
 * sendEmail build tel: and mailto: URIs from the stored values and pass them to URIUtils.openURI.
 * toString gives a space-joined text form, which getDefaultValue also uses when JavaScript
 * converts the object.
 */
package com.ixvara.mementofx.triggers.objects;

import com.ixvara.mementofx.utils.URIUtils;

import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;

public class JSContacts extends ScriptableObject {

    private String fullName;
    private String phone;
    private String email;
    private JSContacts next;

    @SuppressWarnings("unused")
    public JSContacts() {
    }

    /**
     * Any of the three values may be null, and toString leaves out a null phone or email.
     */
    public JSContacts(String fullName, String phone, String email) {
        this.fullName = fullName;
        this.phone = phone;
        this.email = email;
    }

    /**
     * Returns this so a chain can be built in one expression, e.g. a.setNext(b.setNext(c)) links a
     * to b to c.
     */
    public JSContacts setNext(JSContacts next) {
        this.next = next;
        return this;
    }

    @JSGetter
    public Boolean hasNext(){
        return next != null;
    }

    @JSGetter
    public JSContacts next(){
        return next;
    }

    @JSGetter
    public String fullName() {
        return fullName;
    }

    @JSGetter
    public String phone() {
        return phone;
    }

    @JSGetter
    public String email() {
        return email;
    }

    @JSFunction
    public void call() {
        // The phone number goes after the tel: scheme as stored, with no encoding.
        URIUtils.openURI("tel:" + phone);
    }

    @JSFunction
    public void show() {

    }

    @JSFunction
    public void sendSMS(String text) {

    }

    @JSFunction
    public void sendEmail(String subject, String text) {
        // The address, subject and text all go into the mailto: URI.
        URIUtils.openURI("mailto:" + email + "?subject=" + encode(subject) + "&body=" + encode(text));
    }

    /**
     * Query encoding with spaces as %20, which mail programs read in mailto: links.
     */
    private static String encode(String s) {
        // Any '+' left by encodeURLSafe becomes %20.
        return URIUtils.encodeURLSafe(s).replace("+", "%20");
    }

    @Override
    public String getClassName() {
        return "JSContact";
    }

    @Override
    public String toString() {
        // Joins the name with whichever of phone and email is non-null, each preceded by a space,
        // e.g. ("Ann", null, "a@x") gives "Ann a@x".
        StringBuilder str = new StringBuilder();
        str.append(fullName);
        if (phone != null) {
            str.append(" ").append(phone);
        }
        if (email != null) {
            str.append(" ").append(email);
        }
        return str.toString();
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint) {
        // The type hint is ignored, so any JavaScript conversion of a contact, such as string
        // concatenation, yields the toString text.
        return toString();
    }
}
