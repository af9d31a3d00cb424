// Stand-in for Google Play services, which no registry here serves: the aggregate of one time span
// of an aggregate read.
package com.google.android.gms.fitness.data;

public class Bucket {
    private final DataType mAggregatedType;
    private final DataSet mDataSet;

    public Bucket(DataType aggregatedType, DataSet dataSet) {
        mAggregatedType = aggregatedType;
        mDataSet = dataSet;
    }

    /** Gives the aggregate of the given input type, or null when this bucket holds another. */
    public DataSet getDataSet(DataType dataType) {
        // Matches on the aggregated input type, whereas Play services matches the data set's own
        // type, the aggregate output type.
        return dataType == mAggregatedType ? mDataSet : null;
    }
}
