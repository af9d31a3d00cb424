// Stand-in for Google Play services, which no registry here serves: the data points of one source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    private final DataSource mDataSource;
    private final List<DataPoint> mDataPoints = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public static DataSet create(DataSource dataSource) {
        return new DataSet(dataSource);
    }

    public DataPoint createDataPoint() {
        return new DataPoint(mDataSource.getDataType());
    }

    public void add(DataPoint dataPoint) {
        // The point's source is not compared with the set's, whereas Play services rejects a point
        // from a conflicting source.
        mDataPoints.add(dataPoint);
    }

    public List<DataPoint> getDataPoints() {
        return mDataPoints;
    }
}
