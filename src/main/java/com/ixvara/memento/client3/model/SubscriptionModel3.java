/*
 * The subscription source, token and product id held by a user's storage record, with chained
 * setters that return this.
 */
package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubscriptionModel3 implements Serializable {

    @SerializedName("subs_source")
    private String subsSource;
    @SerializedName("subs_token")
    private String subsToken;
    @SerializedName("subs_product")
    private String subsProductId;

    public String getSubsSource() {
        return subsSource;
    }

    public SubscriptionModel3 setSubsSource(String subsSource) {
        this.subsSource = subsSource;
        return this;
    }

    public String getSubsToken() {
        return subsToken;
    }

    public SubscriptionModel3 setSubsToken(String subsToken) {
        this.subsToken = subsToken;
        return this;
    }

    public String getSubsProductId() {
        return subsProductId;
    }

    public SubscriptionModel3 setSubsProductId(String subsProductId) {
        this.subsProductId = subsProductId;
        return this;
    }
}
