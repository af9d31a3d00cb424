// Stand-in for Google Play services, which no registry here serves: the answer to a history read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;
import java.util.Map;

public class DataReadResult {
    private final Map<DataType, DataSet> mDataSets;
    private final List<Bucket> mBuckets;

    public DataReadResult(Map<DataType, DataSet> dataSets, List<Bucket> buckets) {
        mDataSets = dataSets;
        mBuckets = buckets;
    }

    public DataSet getDataSet(DataType dataType) {
        return mDataSets.get(dataType);
    }

    public List<Bucket> getBuckets() {
        return mBuckets;
    }
}
