package com.ixvara.memento.client3.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A right on one field, selected by its number: 0 hides the field, 1 shows it read-only.
 */
public class FieldRightModel3 implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gson fills the fields from the short keys "n" and "r".
     */
    @SerializedName("n")
    public int mNumber;
    @SerializedName("r")
    private int mRight;

    public FieldRightModel3(int number, int right) {
        mNumber = number;
        mRight = right;
    }

    public int getRight() {
        return mRight;
    }

    public void setRight(int right) {
        mRight = right;
    }

    /**
     * Rights lists are compared with List.equals, so two rights on the same field with the same
     * value are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldRightModel3)) return false;
        FieldRightModel3 other = (FieldRightModel3) o;
        return mNumber == other.mNumber && mRight == other.mRight;
    }

    @Override
    public int hashCode() {
        // Consistent with equals. For example, number 2 with right 1 gives 31 * 2 + 1 = 63.
        return 31 * mNumber + mRight;
    }
}
