// Stand-in for Google Play services, which no registry here serves: where data comes from, and of
// which type. Only the type is kept: the history store answers by type alone.
package com.google.android.gms.fitness.data;

public class DataSource {
    public static final int TYPE_RAW = 0;
    public static final int TYPE_DERIVED = 1;

    private final DataType mDataType;

    private DataSource(DataType dataType) {
        mDataType = dataType;
    }

    public DataType getDataType() {
        return mDataType;
    }

    public static class Builder {
        private DataType mDataType;

        public Builder setAppPackageName(String packageName) {
            return this;
        }

        public Builder setDataType(DataType dataType) {
            mDataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            return this;
        }

        /**
         * Builds with no checks and drops the source type, whereas Play services throws when the
         * data type or source type is unset.
         */
        public DataSource build() {
            return new DataSource(mDataType);
        }
    }
}
