package com.ixvara.memento.client3;

import com.google.gson.Gson;
import com.ixvara.memento.client.commands.MementoCommandWithAuthorizeBase;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * A command on one library: POSTed with the Gson form of its attributes as the body and no query
 * parameters besides the command name.
 */
public abstract class MementoLibraryCommandBase3<R extends MementoResultBase3, A extends MementoLibraryAttrBase> extends MementoCommandWithAuthorizeBase<R> {

    private A mAttr;

    public MementoLibraryCommandBase3(String authorization, A attr) {
        super(authorization);
        mAttr = attr;
    }

    @Override
    protected boolean isHaveRequestBody() {
        return true;
    }

    @Override
    public String getRequestMethod() {
        return "POST";
    }

    @Override
    public Map<String, String> getCommandParams() {
        // Empty, because all arguments travel in the JSON body.
        return new HashMap<>();
    }

    @Override
    protected void writeOutput(StringWriter stringWriter) throws JSONException {
        // Gson writes the fields of A and of its superclasses under their SerializedName keys.
        stringWriter.append(new Gson().toJson(mAttr));
    }
}
