/*
 * Binds a full path to a SyncstatusEnum value; equality is object identity because equals is not
 * overridden.
 */
package com.welvevan.cloud;

public class FileSyncStatus {
    final String fullpath;

    final SyncstatusEnum status;

    public FileSyncStatus(
            String fullpath,

            SyncstatusEnum status

    ) {
        this.fullpath = fullpath;
        this.status = status;
    }


    public String getFullpath() {
        return fullpath;
    }


    public SyncstatusEnum getStatus() {
        return status;
    }
}
