/*
 * Wraps a list of RecycleRecord entries, kept as the caller's own list. Equality compares the
 * lists element by element in order.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class RecycleRecords {
    final ArrayList<RecycleRecord> recyclerecords;

    public RecycleRecords(
            ArrayList<RecycleRecord> recyclerecords) {
        this.recyclerecords = recyclerecords;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public ArrayList<RecycleRecord> getRecyclerecords() {
        return recyclerecords;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof RecycleRecords) {
            RecycleRecords other = (RecycleRecords) obj;
            ret = this.recyclerecords.equals(other.recyclerecords);
        }
        return ret;

    }

}
