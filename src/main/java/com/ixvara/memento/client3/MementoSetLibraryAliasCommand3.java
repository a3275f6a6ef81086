/*
 * Sends the "set_alias3" library command to set a library's alias string, and reads back only the
 * common MementoResultBase3 result.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

public class MementoSetLibraryAliasCommand3 extends MementoLibraryCommandBase3<MementoResultBase3, MementoSetLibraryAliasCommand3.SetAliasAttr> {
    public MementoSetLibraryAliasCommand3(String sessionId, SetAliasAttr attr) {
        super(sessionId, attr);
    }

    @Override
    public String getCommandName() {
        return "set_alias3";
    }

    @Override
    protected MementoResultBase3 createResultInstance() {
        return new MementoResultBase3();
    }

    public static class SetAliasAttr extends MementoLibraryAttrBase {
        @SerializedName("alias")
        private String mAlias;

        public SetAliasAttr(String libUUID, String alias) {
            // Passes 0 for both the model version and the data version; the only extra payload
            // field is "alias".
            super(libUUID, 0, 0);
            mAlias = alias;
        }

    }
}
