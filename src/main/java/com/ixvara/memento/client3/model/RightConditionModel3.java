package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * A condition that grants one kind of right ("write" or "delete") on the entries it holds for. The
 * condition is the number, as text, of a user field that must contain the current user.
 */
public class RightConditionModel3 implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("right")
    public String right;
    @SerializedName("condition")
    private String condition;

    public RightConditionModel3(String right, String condition) {
        this.right = right;
        this.condition = condition;
    }

    public String getRight() {
        return right;
    }

    public String getCondition() {
        return condition;
    }

    /**
     * Conditions lists are compared with List.equals, so equal right and condition mean equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RightConditionModel3)) return false;
        RightConditionModel3 other = (RightConditionModel3) o;
        // Objects.equals treats two nulls as equal, so two conditions with null fields compare
        // equal.
        return Objects.equals(right, other.right) && Objects.equals(condition, other.condition);
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal conditions land in the same hash bucket.
        return Objects.hash(right, condition);
    }
}
