// Stand-in for Google Play services, which no registry here serves: the value of one field of a
// data point.
package com.google.android.gms.fitness.data;

public class Value {
    private int mValue = 0;

    public void setInt(int value) {
        mValue = value;
    }

    public int asInt() {
        return mValue;
    }

    @Override
    public String toString() {
        return Integer.toString(mValue);
    }
}
