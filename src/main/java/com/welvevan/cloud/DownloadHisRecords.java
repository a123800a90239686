/*
 * Holds DownloadHisRecord entries keyed by string in a HashMap stored and returned by reference,
 * so callers share one mutable map.
 */
package com.welvevan.cloud;

import java.util.HashMap;

public class DownloadHisRecords {
    final HashMap<String, DownloadHisRecord> downloadhisrecords;


    public DownloadHisRecords(
            HashMap<String, DownloadHisRecord> downloadhisrecords

    ) {
        this.downloadhisrecords = downloadhisrecords;
    }


    public HashMap<String, DownloadHisRecord> getDownloadhisrecords() {
        return downloadhisrecords;
    }


    /**
     * HashMap equality ignores insertion order: the same keys must map to equal records.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadHisRecords && downloadhisrecords.equals(((DownloadHisRecords) o).downloadhisrecords);
    }
}
