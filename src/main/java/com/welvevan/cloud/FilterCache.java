/*
 * Keeps two string lists and a long updatetime, with both lists stored and returned by reference.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class FilterCache {
    final ArrayList<String> filtername;

    final ArrayList<String> filterhash;

    final long updatetime;


    public FilterCache(
            ArrayList<String> filtername,

            ArrayList<String> filterhash,

            long updatetime

    ) {
        this.filtername = filtername;
        this.filterhash = filterhash;
        this.updatetime = updatetime;
    }


    public ArrayList<String> getFiltername() {
        return filtername;
    }


    public ArrayList<String> getFilterhash() {
        return filterhash;
    }


    public long getUpdatetime() {
        return updatetime;
    }


    @Override
    public boolean equals(Object o) {
        // List equality is element by element and order-sensitive, so reordering either list alone
        // makes two caches unequal even though the same strings remain.
        return o instanceof FilterCache other && filtername.equals(other.filtername) && filterhash.equals(other.filterhash) && updatetime == other.updatetime;
    }
}
