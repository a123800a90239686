/*
 * Pairs a remote and a local string with a long downloadtime value, all fixed at construction;
 * equals matches all three.
 */
package com.welvevan.cloud;

public class DownloadHisRecord {
    final String remote;

    final String local;

    final long downloadtime;

    public DownloadHisRecord(
            String remote,

            String local,

            long downloadtime

    ) {
        this.remote = remote;
        this.local = local;
        this.downloadtime = downloadtime;
    }


    public String getRemote() {
        return remote;
    }


    public String getLocal() {
        return local;
    }


    public long getDownloadtime() {
        return downloadtime;
    }


    @Override
    public boolean equals(Object o) {
        // A null argument simply gives false, but a null remote or local in this object throws
        // NullPointerException.
        return o instanceof DownloadHisRecord other && remote.equals(other.remote) && local.equals(other.local) && downloadtime == other.downloadtime;
    }
}
