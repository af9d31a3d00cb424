// Stand-in for Google Play services, which no registry here serves: what a history read asks for.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataReadRequest {
    private final long mStartMillis;
    private final long mEndMillis;
    private final List<DataType> mDataTypes;
    private final DataType mAggregatedInputType;
    private final DataType mAggregatedOutputType;
    private final long mBucketMillis;

    private DataReadRequest(Builder builder) {
        mStartMillis = builder.mStartMillis;
        mEndMillis = builder.mEndMillis;
        mDataTypes = builder.mDataTypes;
        mAggregatedInputType = builder.mAggregatedInputType;
        mAggregatedOutputType = builder.mAggregatedOutputType;
        mBucketMillis = builder.mBucketMillis;
    }

    public long getStartTime(TimeUnit timeUnit) {
        return timeUnit.convert(mStartMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit timeUnit) {
        return timeUnit.convert(mEndMillis, TimeUnit.MILLISECONDS);
    }

    public List<DataType> getDataTypes() {
        return mDataTypes;
    }

    public DataType getAggregatedInputType() {
        return mAggregatedInputType;
    }

    public DataType getAggregatedOutputType() {
        return mAggregatedOutputType;
    }

    public long getBucketDuration(TimeUnit timeUnit) {
        return timeUnit.convert(mBucketMillis, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private long mStartMillis;
        private long mEndMillis;
        private final List<DataType> mDataTypes = new ArrayList<>();
        private DataType mAggregatedInputType;
        private DataType mAggregatedOutputType;
        private long mBucketMillis;

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            mStartMillis = timeUnit.toMillis(start);
            mEndMillis = timeUnit.toMillis(end);
            return this;
        }

        public Builder read(DataType dataType) {
            mDataTypes.add(dataType);
            return this;
        }

        public Builder aggregate(DataType inputType, DataType outputType) {
            mAggregatedInputType = inputType;
            mAggregatedOutputType = outputType;
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            if (duration <= 0) {
                throw new IllegalArgumentException("Bucket duration must be positive: " + duration);
            }
            mBucketMillis = timeUnit.toMillis(duration);
            return this;
        }

        /**
         * Builds without checking the request, unlike Play services, which rejects a request with
         * no valid time range or an aggregate read with no bucketing.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
