/*
 * Settings bundle of two folders, an initial download status, an editor, a refresh time and a
 * SyncConfig list. CloudApp's running task list calls return it, and equals compares it field by
 * field.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class CloudConfig
{
    final String tmpfolder;
    final String cachefolder;
    final String downloadinitializestatus;
    final String defaulteditor;
    final long recyclerefreshtime;
    final ArrayList<SyncConfig> syncs;

    /**
     * The syncs list is kept by reference, not copied.
     */
    public CloudConfig(
            final String tmpfolder
            ,final String cachefolder
            ,final String downloadinitializestatus
            ,final String defaulteditor
            ,final long recyclerefreshtime
            ,final ArrayList<SyncConfig> syncs) {
        this.tmpfolder = tmpfolder;
        this.cachefolder = cachefolder;
        this.downloadinitializestatus = downloadinitializestatus;
        this.defaulteditor = defaulteditor;
        this.recyclerefreshtime = recyclerefreshtime;
        this.syncs = syncs;
    }

    public String getTmpfolder() { return tmpfolder; }

    public String getCachefolder() { return cachefolder; }

    public String getDownloadinitializestatus() { return downloadinitializestatus; }

    public String getDefaulteditor() { return defaulteditor; }

    public long getRecyclerefreshtime() { return recyclerefreshtime; }

    /**
     * Hands out the stored list, so changes made through it alter this config.
     */
    public ArrayList<SyncConfig> getSyncs() { return syncs; }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CloudConfig) {
            CloudConfig other = (CloudConfig) o;
            // Strings and the list use equals, so a null field on this side throws
            // NullPointerException, while the long is compared by value. Two configs that differ
            // only in the order of syncs are not equal.
            return  this.tmpfolder.equals(other.tmpfolder)
                    && this.cachefolder.equals(other.cachefolder)
                    && this.downloadinitializestatus.equals(other.downloadinitializestatus)
                    && this.defaulteditor.equals(other.defaulteditor)
                    && this.recyclerefreshtime == other.recyclerefreshtime
                    && this.syncs.equals(other.syncs);
        }
        return false;
    }
}
