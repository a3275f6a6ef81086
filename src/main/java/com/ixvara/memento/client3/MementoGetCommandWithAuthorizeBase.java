/*
 * A signed-in GET command that sends no body. Its arguments come from appendParams, filled into a
 * new map each time getCommandParams is called.
 */
package com.ixvara.memento.client3;

import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;
import com.ixvara.memento.client.results.MementoResultBase;

import java.util.HashMap;
import java.util.Map;

/**
 * A signed-in GET command whose arguments all travel as query parameters.
 */
public abstract class MementoGetCommandWithAuthorizeBase<R extends MementoResultBase> extends MementoCommandWithAuthorizeBase<R> {

    public MementoGetCommandWithAuthorizeBase(String authorization) {
        super(authorization);
    }

    protected abstract void appendParams(Map<String, String> params);

    @Override
    protected boolean isHaveRequestBody() {
        // With no body, customizeConnection only adds the authorization header.
        return false;
    }

    @Override
    public String getRequestMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getCommandParams() {
        Map<String, String> params = new HashMap<>();
        // The subclass adds its query parameters; an empty map sends none.
        appendParams(params);
        return params;
    }
}
