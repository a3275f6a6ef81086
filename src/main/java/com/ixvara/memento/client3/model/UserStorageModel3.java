/*
 * Read-only view of the user's storage as filled by Gson from JSON: used and maximum bytes,
 * quotas, plan, per-file limit, feature bits and the linked subscription.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

public class UserStorageModel3 {

    @SerializedName("used")
    private long mUsed;
    @SerializedName("max")
    private long mMax;
    @SerializedName("quotas")
    private Set<String> mQuotas = new HashSet<>();
    @SerializedName("slave_users")
    private int mSlaveUsers;
    @SerializedName("plan")
    private String mPlan;
    @SerializedName("max_one_file_size")
    private long mMaxOneFileSize;
    @SerializedName("desktop")
    private String mDesktopVersion;
    @SerializedName("features")
    private int features;
    @SerializedName("corporate")
    private boolean corporate;
    @SerializedName("subs")
    private SubscriptionModel3 subs;

    public long getUsed() {
        return mUsed;
    }

    public long getMax() {
        return mMax;
    }

    public Set<String> getQuotas() {
        return mQuotas;
    }

    public long getFree() {
        // Not clamped, so it turns negative when usage is over the limit, e.g. max 1000 and used
        // 1200 give -200.
        return mMax - mUsed;
    }

    public int getSlaveUsers() {
        return mSlaveUsers;
    }

    public String getPlan() {
        return mPlan;
    }

    public long getMaxOneFileSize() {
        return mMaxOneFileSize;
    }

    public String getDesktopVersion() {
        return mDesktopVersion;
    }

    public int getFeatures() {
        return features;
    }

    public boolean isCorporate() {
        return corporate;
    }

    public SubscriptionModel3 getSubs() {
        return subs;
    }
}
