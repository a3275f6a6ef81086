/*
 * A storage plan offered to the user, with size, price, library limit, team size and a features
 * bit mask in which 0x01 removes ads and 0x02 marks pro.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

public class StoragePlanModel3 {

    public static final int FEATURE_NO_ADV = 0x01;
    public static final int FEATURE_PRO = 0x0002;

    @SerializedName("name") public String mName;
    @SerializedName("size") public long mSize;
    @SerializedName("cur") public boolean mCurrent;
    @SerializedName("price") public int mPrice;
    @SerializedName("libs") public int mMaxLibs;
    @SerializedName("product") public String mProductId;
    @SerializedName("features") public int mFeatures;
    @SerializedName("team") public int mTeam;
    @SerializedName("ext_billing") public String extBilling;
    @SerializedName("promo") public boolean promo;

    public boolean isFreePlan(){
        // Exact, case-sensitive match against the plan name, so "free" does not count.
        return "FREE".equals(mName);
    }

    public boolean isNoAdv(){
        return (mFeatures & FEATURE_NO_ADV) != 0;
    }

    public boolean isPro() {
        return (mFeatures & FEATURE_PRO) != 0;
    }

    public boolean isTeam() {
        // Any team size above zero makes this a team plan; zero or negative does not.
        return mTeam > 0;
    }

    public int getTeam() {
        return mTeam;
    }

    public String getExtBilling() {
        return extBilling;
    }

    public boolean isPromo() {
        return promo;
    }
}
