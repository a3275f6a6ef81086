/*
 * Builds the sign-in request: the login and password go into the query string of a GET, and the
 * server's reply fills an AuthorizeResult.
 */
package com.ixvara.memento.client.commands;

import com.ixvara.memento.client.results.AuthorizeResult;

import java.util.HashMap;
import java.util.Map;

public class MementoAuthorizeCommand extends MementoCommandBase<AuthorizeResult> {
    public static String GOOGLE_SIGN_IN_MARK = "_google_sign_in_token_";
    public MementoAuthorizeCommand(String login, String pass) {
        super();
        this.login = login;
        this.pass = pass;
    }

    private String login;
    private String pass;

    @Override
    protected AuthorizeResult createResultInstance() {
        return new AuthorizeResult();
    }

    @Override
    public String getCommandName() {
        return "auth";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put(login.contains("@") ? "email" : "login", login);
        params.put("pass", pass);
        return params;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }
}
