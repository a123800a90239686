/*
 * Bundles a list of SyncRecord items with a hasnext flag and a total count, all kept as given;
 * with no equals override, two instances compare by identity.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class SyncRecordList {
    final ArrayList<SyncRecord> items;
    final boolean hasnext;
    final int total;

    public SyncRecordList(
        ArrayList<SyncRecord> items,
        boolean hasnext,
        int total
    ) {
        this.items = items;
        this.hasnext = hasnext;
        this.total = total;
    }

    public ArrayList<SyncRecord> getItems() {
        return this.items;
    }

    public boolean getHasnext() {
        return this.hasnext;
    }

    public int getTotal() {
        return this.total;
    }

}
