// Stand-in for Google Play services, which no registry here serves: a kind of fitness data and
// its fields.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.List;

public class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType(Field.FIELD_STEPS);
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType(Field.FIELD_STEPS);

    private final List<Field> mFields;

    public DataType(Field... fields) {
        mFields = Arrays.asList(fields);
    }

    public List<Field> getFields() {
        return mFields;
    }
}
