/*
 * One user's or group's rights on a library: read, write and delete levels, create and management
 * flags, per-field rights and conditional rights. mWorkplace is a bit mask in which bit 1 shares
 * filters, 2 charts, 4 prefill values, 8 lets the structure be copied and 0x10 shares widgets.
 * isEqualRight compares the permission content of two entries while ignoring who they belong to,
 * and getUserProfile turns the identity fields into a profile object.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;
import com.ixvara.droidbase.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LibraryRightModel3 implements Serializable {

    private static final long serialVersionUID = 4878923163524158253L;

    /**
     * Put in the user login to mark a right given to every registered user rather than to one
     * person.
     */
    public static final String ALL_REGISTER_USERS = "_all_memento_users_";

    @SerializedName("user")
    public String mUserLogin;
    @SerializedName("email")
    public String mUserEmail;
    @SerializedName("avatar")
    public String mAvatar;
    @SerializedName("name")
    public String mFullName;
    /**
     * Read, write and delete are int levels, not flags; isReadOnly accepts read levels 1 and 2.
     */
    @SerializedName("r")
    public int mRead;
    @SerializedName("w")
    public int mWrite;
    @SerializedName("c")
    public boolean mCreate;
    @SerializedName("d")
    public int mDelete;
    @SerializedName("m")
    public boolean mManagement;
    @SerializedName("work")
    public int mWorkplace;

    @SerializedName("fields")
    public List<FieldRightModel3> mFields = new ArrayList<>();

    @SerializedName("group")
    public UserGroupModel3 group;

    @SerializedName("conditions")
    private List<RightConditionModel3> mConditions = new ArrayList<>();

    @SerializedName("wait")
    public boolean wait;

    public LibraryRightModel3() {}

    public int getRead() {
        return mRead;
    }

    public int getWrite() {
        return mWrite;
    }

    public boolean isCreate() {
        return mCreate;
    }

    public int getDelete() {
        return mDelete;
    }

    /**
     * Management and workplace bits are not checked, so a right with only mManagement set still
     * counts as all deny.
     */
    public boolean isAllDeny() {
        return mRead == 0 && mWrite == 0 && mDelete == 0 && !mCreate;
    }

    /**
     * A null argument gives false; login, email, name, avatar, group and wait are left out, so two
     * users with the same permissions compare equal.
     */
    public boolean isEqualRight(LibraryRightModel3 right) {
        return right != null && mWrite == right.mWrite && mRead == right.mRead && mCreate == right.mCreate &&
                mDelete == right.mDelete && right.mManagement == mManagement && isEqualFieldRight(right)
                && mWorkplace == right.mWorkplace
                && isEqualConditionalRight(right);
    }

    /**
     * Treats null and empty lists alike, so a list missing from JSON equals an empty one;
     * otherwise List.equals compares elements in order.
     */
    private boolean isEqualFieldRight(LibraryRightModel3 right) {
        if( CommonUtils.isEmpty(mFields) && CommonUtils.isEmpty(right.mFields) ){
            return true;
        }
        if( mFields == null || right.mFields == null ){
            return false;
        }
        return mFields.equals(right.mFields);
    }

    /**
     * Same rule as for field rights: both empty means equal, one null means different, else
     * ordered element comparison.
     */
    private boolean isEqualConditionalRight(LibraryRightModel3 right) {
        if( CommonUtils.isEmpty(mConditions) && CommonUtils.isEmpty(right.mConditions) ){
            return true;
        }
        if( mConditions == null || right.mConditions == null ){
            return false;
        }
        return mConditions.equals(right.mConditions);
    }

    public boolean isPublicRight() {
        return ALL_REGISTER_USERS.equals(mUserLogin);
    }

    public boolean isReadOnly() {
        // True only when read is level 1 or 2 and write, delete and create are all off.
        return (mRead == 1 || mRead == 2) && mWrite == 0 && mDelete == 0 && !mCreate;
    }

    public boolean isManagement() {
        return mManagement;
    }

    /**
     * A public right that grants read level 1 and leaves every other permission at zero or false.
     */
    public static LibraryRightModel3 createDefaultPublic() {
        LibraryRightModel3 right = new LibraryRightModel3();
        right.mUserLogin = ALL_REGISTER_USERS;
        right.mRead = 1;
        return right;
    }

    public List<FieldRightModel3> getFields() {
        return mFields;
    }

    /**
     * Returns null when the list is null or empty, or when no field has that number; otherwise the
     * first match.
     */
    public FieldRightModel3 findFieldByNumber(int number){
        if( mFields == null || mFields.isEmpty() ) {
            return null;
        }
        for( FieldRightModel3 field : mFields ){
            if( field.mNumber == number ){
                return field;
            }
        }
        return null;
    }

    public UserGroupModel3 getGroup() {
        return group;
    }

    public boolean isRightForGroup(){
        return group != null;
    }

    public boolean isWait() {
        // Decided by the email alone through CommonUtils.isEmpty, not by the wait field.
        return CommonUtils.isEmpty(mUserEmail);
    }

    public boolean isShareFilters() {
        // Each share check masks one bit of mWorkplace, e.g. 9 (8 + 1) shares filters and allows
        // copying the structure, but not charts, prefill or widgets.
        return (mWorkplace & 1) != 0;
    }

    public boolean isShareCharts() {
        return (mWorkplace & 2) != 0;
    }

    public boolean isSharePrefill() {
        return (mWorkplace & 4) != 0;
    }

    public boolean isShareWidgets() {
        return (mWorkplace & 0x10) != 0;
    }

    public boolean isCanCopyStructure() {
        return (mWorkplace & 8) != 0;
    }

    public List<RightConditionModel3> getConditions() {
        return mConditions;
    }

    /**
     * right must be non-null since equals is called on it; returns a new list in the original
     * order, empty when nothing matches.
     */
    public List<RightConditionModel3> getConditionsByRight(String right) {
        List<RightConditionModel3> result = new ArrayList<>();
        for(RightConditionModel3 c : mConditions) {
            if (right.equals(c.right) ){
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Builds a new profile object on each call from the login, full name, avatar and email.
     */
    public UserProfileModel3 getUserProfile(){
        final UserProfileModel3 userProfileModel3 = new UserProfileModel3();
        userProfileModel3.setUsername(mUserLogin);
        userProfileModel3.setName(mFullName);
        userProfileModel3.setAvatar(mAvatar);
        userProfileModel3.setEmail(mUserEmail);
        return userProfileModel3;
    }
}
