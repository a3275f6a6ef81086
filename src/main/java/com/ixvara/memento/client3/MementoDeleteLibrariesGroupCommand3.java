/*
 * Sends a "delete_library_group" command for one group id, passed as the "id" query parameter. The
 * plain base result is used because no reply data is read.
 */
package com.ixvara.memento.client3;

import com.ixvara.memento.client.results.MementoResultBase;

import java.util.Map;

public class MementoDeleteLibrariesGroupCommand3 extends MementoGetCommandWithAuthorizeBase<MementoResultBase> {
    private long groupId;

    public MementoDeleteLibrariesGroupCommand3(String authorization, long groupId) {
        super(authorization);
        this.groupId = groupId;
    }


    @Override
    protected void appendParams(Map<String, String> params) {
        // The id is written in decimal, so 42 becomes "42".
        params.put("id", Long.toString(groupId));
    }

    @Override
    public String getCommandName() {
        return "delete_library_group";
    }

    @Override
    protected MementoResultBase createResultInstance() {
        return new MementoResultBase();
    }
}
