// Stand-in for Google Play services, which no registry here serves: one interval of data, with a
// value for each field of its type.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataPoint {
    private final DataType mDataType;
    private final Map<Field, Value> mValues = new HashMap<>();
    private long mStartMillis = 0;
    private long mEndMillis = 0;

    DataPoint(DataType dataType) {
        mDataType = dataType;
        for (Field field : dataType.getFields()) {
            mValues.put(field, new Value());
        }
    }

    public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
        mStartMillis = timeUnit.toMillis(startTime);
        mEndMillis = timeUnit.toMillis(endTime);
        return this;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public DataType getDataType() {
        return mDataType;
    }

    public Value getValue(Field field) {
        // A field not of this point's type gives null here, where Play services throws
        // IllegalArgumentException.
        return mValues.get(field);
    }
}
