// Stand-in for Google Play services, which no registry here serves: a field of a data type.
package com.google.android.gms.fitness.data;

public class Field {
    public static final Field FIELD_STEPS = new Field();
}
