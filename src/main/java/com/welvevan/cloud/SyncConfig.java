/*
 * Holds the settings and last-run figures of one sync task as twenty-four final fields. The
 * constructor stores each value unchanged, each getter returns one field, and equals compares
 * every field. Nothing here checks or derives any value, so whoever builds an instance decides
 * which combinations make sense. Local and remote path strings, the FileTarget, SyncModel and
 * SyncRunPeriod all travel together in one object.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class SyncConfig {
    final String local;
    final String remote;
    final String oldhash;
    final long createdate;
    final long lastsyncdate;
    final FileTarget target;
    final String orgname;
    final long deletetime;
    /**
     * Compared with == in equals, which is enough because SyncModel is an enum and each constant
     * is a single instance.
     */
    final SyncModel model;
    final boolean autorun;
    /**
     * hasperiod and runperiod are independent: runperiod is stored and compared even when
     * hasperiod is false. Since equals calls runperiod.equals, a null runperiod on this side
     * throws NullPointerException, while a null on the other side only yields false through
     * SyncRunPeriod.equals.
     */
    final boolean hasperiod;
    final SyncRunPeriod runperiod;
    /**
     * Kept by reference. ArrayList.equals is order-sensitive, so whitelists ["a", "b"] and ["b",
     * "a"] make two otherwise identical configs unequal.
     */
    final ArrayList<String> filewhitelist;
    final ArrayList<String> fileblacklist;
    final boolean realtimesync;
    final String taskid;
    final int origin;
    final boolean autobackup;
    /**
     * The three counts are stored independently; nothing ties them together, so 10 total with 7
     * succeeded and 2 failed is accepted as is.
     */
    final int lastsyncfilenum;
    final int lastsyncsuccedfilenum;
    final int lastsyncerrorfilenum;
    final boolean isrunning;
    final boolean ispaused;
    final boolean isabnormal;

    public SyncConfig(
        String local,
        String remote,
        String oldhash,
        long createdate,
        long lastsyncdate,
        FileTarget target,
        String orgname,
        long deletetime,
        SyncModel model,
        boolean autorun,
        boolean hasperiod,
        SyncRunPeriod runperiod,
        ArrayList<String> filewhitelist,
        ArrayList<String> fileblacklist,
        boolean realtimesync,
        String taskid,
        int origin,
        boolean autobackup,
        int lastsyncfilenum,
        int lastsyncsuccedfilenum,
        int lastsyncerrorfilenum,
        boolean isrunning,
        boolean ispaused,
        boolean isabnormal
    ) {
        // Every argument is stored without null or range checks. Both lists are kept as the
        // caller's own objects, so later changes to them also change this config and its equals
        // result.
        this.local = local;
        this.remote = remote;
        this.oldhash = oldhash;
        this.createdate = createdate;
        this.lastsyncdate = lastsyncdate;
        this.target = target;
        this.orgname = orgname;
        this.deletetime = deletetime;
        this.model = model;
        this.autorun = autorun;
        this.hasperiod = hasperiod;
        this.runperiod = runperiod;
        this.filewhitelist = filewhitelist;
        this.fileblacklist = fileblacklist;
        this.realtimesync = realtimesync;
        this.taskid = taskid;
        this.origin = origin;
        this.autobackup = autobackup;
        this.lastsyncfilenum = lastsyncfilenum;
        this.lastsyncsuccedfilenum = lastsyncsuccedfilenum;
        this.lastsyncerrorfilenum = lastsyncerrorfilenum;
        this.isrunning = isrunning;
        this.ispaused = ispaused;
        this.isabnormal = isabnormal;
    }

    public String getLocal() {
        return this.local;
    }

    public String getRemote() {
        return this.remote;
    }

    public String getOldhash() {
        return this.oldhash;
    }

    public long getCreatedate() {
        return this.createdate;
    }

    public long getLastsyncdate() {
        return this.lastsyncdate;
    }

    public FileTarget getTarget() {
        return this.target;
    }

    public String getOrgname() {
        return this.orgname;
    }

    public long getDeletetime() {
        return this.deletetime;
    }

    public SyncModel getModel() {
        return this.model;
    }

    public boolean getAutorun() {
        return this.autorun;
    }

    public boolean getHasperiod() {
        return this.hasperiod;
    }

    public SyncRunPeriod getRunperiod() {
        return this.runperiod;
    }

    /**
     * Returns the held list itself, not a copy; adding to it alters this config.
     */
    public ArrayList<String> getFilewhitelist() {
        return this.filewhitelist;
    }

    public ArrayList<String> getFileblacklist() {
        return this.fileblacklist;
    }

    public boolean getRealtimesync() {
        return this.realtimesync;
    }

    public String getTaskid() {
        return this.taskid;
    }

    public int getOrigin() {
        return this.origin;
    }

    public boolean getAutobackup() {
        return this.autobackup;
    }

    public int getLastsyncfilenum() {
        return this.lastsyncfilenum;
    }

    public int getLastsyncsuccedfilenum() {
        return this.lastsyncsuccedfilenum;
    }

    public int getLastsyncerrorfilenum() {
        return this.lastsyncerrorfilenum;
    }

    public boolean getIsrunning() {
        return this.isrunning;
    }

    public boolean getIspaused() {
        return this.ispaused;
    }

    public boolean getIsabnormal() {
        return this.isabnormal;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        // instanceof is false for null and for any other class, so those cases return false
        // without reading a field.
        if (obj instanceof SyncConfig) {
            SyncConfig o = (SyncConfig) obj;
            // Fields are checked in declaration order and && stops at the first mismatch. Strings,
            // target, runperiod and both lists use equals on this side, so any of them being null
            // here throws NullPointerException. Numbers, booleans and the enum use ==.
            r = (this.local.equals(o.local))
                    && (this.remote.equals(o.remote))
                    && (this.oldhash.equals(o.oldhash))
                    && (this.createdate == o.createdate)
                    && (this.lastsyncdate == o.lastsyncdate)
                    && (this.target.equals(o.target))
                    && (this.orgname.equals(o.orgname))
                    && (this.deletetime == o.deletetime)
                    && (this.model == o.model)
                    && (this.autorun == o.autorun)
                    && (this.hasperiod == o.hasperiod)
                    && (this.runperiod.equals(o.runperiod))
                    && (this.filewhitelist.equals(o.filewhitelist))
                    && (this.fileblacklist.equals(o.fileblacklist))
                    && (this.realtimesync == o.realtimesync)
                    && (this.taskid.equals(o.taskid))
                    && (this.origin == o.origin)
                    && (this.autobackup == o.autobackup)
                    && (this.lastsyncfilenum == o.lastsyncfilenum)
                    && (this.lastsyncsuccedfilenum == o.lastsyncsuccedfilenum)
                    && (this.lastsyncerrorfilenum == o.lastsyncerrorfilenum)
                    && (this.isrunning == o.isrunning)
                    && (this.ispaused == o.ispaused)
                    && (this.isabnormal == o.isabnormal);
        }
        return r;
    }
}
