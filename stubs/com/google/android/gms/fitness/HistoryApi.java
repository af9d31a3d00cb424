// Stand-in for Google Play services, which no registry here serves, and for Google's fitness
// store, which can't be had: keeps inserted data points in memory and answers reads from them.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HistoryApi {
    private final List<DataPoint> mStore = new ArrayList<>();

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        mStore.addAll(dataSet.getDataPoints());
        return new PendingResult<>(new Status(Status.SUCCESS,
                "inserted " + dataSet.getDataPoints().size() + " data points"));
    }

    /**
     * A plain read gives the stored points of each asked type that lie inside the range; an
     * aggregate read gives one bucket per span of the range, each holding one point with the sum
     * of the points inside that span.
     */
    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        Map<DataType, DataSet> dataSets = new HashMap<>();
        for (DataType type : request.getDataTypes()) {
            dataSets.put(type, pointsInside(type, start, end));
        }
        List<Bucket> buckets = new ArrayList<>();
        DataType input = request.getAggregatedInputType();
        if (input != null) {
            DataType output = request.getAggregatedOutputType();
            DataSource source = new DataSource.Builder().setDataType(output).setType(DataSource.TYPE_DERIVED).build();
            long span = request.getBucketDuration(TimeUnit.MILLISECONDS);
            for (long bucketStart = start; bucketStart < end; bucketStart += span) {
                long bucketEnd = Math.min(bucketStart + span, end);
                DataSet sums = DataSet.create(source);
                DataPoint sum = sums.createDataPoint().setTimeInterval(bucketStart, bucketEnd, TimeUnit.MILLISECONDS);
                DataSet inside = pointsInside(input, bucketStart, bucketEnd);
                for (Field field : output.getFields()) {
                    int total = 0;
                    for (DataPoint point : inside.getDataPoints()) {
                        total += point.getValue(field).asInt();
                    }
                    sum.getValue(field).setInt(total);
                }
                sums.add(sum);
                buckets.add(new Bucket(input, sums));
            }
        }
        return new PendingResult<>(new DataReadResult(dataSets, buckets));
    }

    private DataSet pointsInside(DataType type, long start, long end) {
        DataSet dataSet = DataSet.create(new DataSource.Builder().setDataType(type).build());
        for (DataPoint point : mStore) {
            if (point.getDataType() == type && point.getStartTime(TimeUnit.MILLISECONDS) >= start
                    && point.getEndTime(TimeUnit.MILLISECONDS) <= end) {
                dataSet.add(point);
            }
        }
        return dataSet;
    }
}
