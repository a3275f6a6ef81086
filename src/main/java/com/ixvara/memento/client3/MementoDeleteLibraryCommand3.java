/*
 * Requests deletion of a library by UUID through the shared library-command base, optionally
 * marked permanent. The attributes sent carry the UUID, model and data versions of 0, and the
 * permanent flag.
 */
package com.ixvara.memento.client3;

import com.google.gson.annotations.SerializedName;

public class MementoDeleteLibraryCommand3 extends MementoLibraryCommandBase3<MementoResultBase3, MementoDeleteLibraryCommand3.DeleteLibraryAttr> {

    public MementoDeleteLibraryCommand3(String authorization, String libUUID) {
        // Defaults to a non-permanent delete.
        this(authorization, libUUID, false);
    }

    public MementoDeleteLibraryCommand3(String authorization, String libUUID, boolean permanent) {
        super(authorization, new DeleteLibraryAttr(libUUID, 0, 0, permanent));
    }

    @Override
    public String getCommandName() {
        return "delete_library3";
    }

    @Override
    protected MementoResultBase3 createResultInstance() {
        return new MementoResultBase3();
    }

    public static class DeleteLibraryAttr extends MementoLibraryAttrBase {
        /**
         * Gson sends this flag as "permanent"; the field initializer is always overwritten by the
         * constructor.
         */
        @SerializedName("permanent")
        private boolean mPermanent = false;

        /**
         * Private, so only this command's constructors can build these attributes.
         */
        private DeleteLibraryAttr(String libUUID, long modelVersion, long dataVersion, boolean permanent) {
            super(libUUID, modelVersion, dataVersion);

            mPermanent = permanent;
        }
    }

}
