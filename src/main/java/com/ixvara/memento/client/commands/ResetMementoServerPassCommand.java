/*
 * Asks the server to reset the password for an email address through a GET with that address as
 * the "email" parameter; the reply is a plain MementoResultBase.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

public class ResetMementoServerPassCommand extends MementoCommandBase<MementoResultBase> {

    public ResetMementoServerPassCommand(String email) {
        this._email = email;
    }

    private String _email;


    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }

    @Override
    public String getCommandName() {
        return "reset_pass";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        // String.valueOf turns a null email into the text "null", so the parameter is still sent
        // instead of being dropped like other null values.
        params.put("email", String.valueOf(_email));
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

}
