/*
 * Wraps a list of per-file sync statuses and holds the caller's list by reference.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class BatchSyncStatus {

    public BatchSyncStatus(final ArrayList<FileSyncStatus> syncstatus) {
        this.syncstatus = syncstatus;
    }

    public ArrayList<FileSyncStatus> getSyncstatus() { return syncstatus; }

    final ArrayList<FileSyncStatus> syncstatus;
}
