/*
 * Maps a String key to the RecycleRecords held under it.
 */
package com.welvevan.cloud;

import java.util.HashMap;

public class RecycleAllRecords {
    final HashMap<String, RecycleRecords> recycleallrecords;

    public RecycleAllRecords(
            HashMap<String, RecycleRecords> recycleallrecords) {
        this.recycleallrecords = recycleallrecords;
    }

    public HashMap<String, RecycleRecords> getRecycleallrecords() {
        return recycleallrecords;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof RecycleAllRecords) {
            RecycleAllRecords other = (RecycleAllRecords) obj;
            // HashMap equality needs the same key set, with each key's value equal by
            // RecycleRecords.equals; insertion order does not matter.
            ret = this.recycleallrecords.equals(other.recycleallrecords);
        }
        return ret;

    }

}
