/*
 * Sends a password change for one user as a GET whose query carries the user name with the old and
 * new passwords; the reply is read into a plain MementoResultBase.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

public class MementoChangePasswordCommand extends MementoCommandBase<MementoResultBase> {

    private String newPass;
    private String oldPass;
    private String user;

    @Override
    public String getCommandName() {
        return "change_user_password";
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user", user);
        params.put("new", newPass);
        params.put("old", oldPass);
        return params;
    }

    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }

    /**
     * Arguments come in the order new, old, user, unlike the parameter order; any null one is left
     * out of the query because buildRequestParams skips null values.
     */
    public MementoChangePasswordCommand(String newPass, String oldPass, String user) {
        this.newPass = newPass;
        this.oldPass = oldPass;
        this.user = user;
    }

}
