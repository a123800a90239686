/*
 * Stores one entry about a single file operation in a sync task as sixteen final fields. The
 * constructor sets the fields once, getters read them back, and equals compares them all. Two
 * records match only when the id and every text, size, type, op and time value agree.
 */
package com.welvevan.cloud;

public class SyncRecord {
    final int id;
    final String taskid;
    final String localroot;
    final String remoteroot;
    final String originrelative;
    final String targerelative;
    final String filename;
    final long size;
    final int filetype;
    /**
     * filetype and op are plain ints, so any int value is accepted and compared as is.
     */
    final int op;
    final String eventhandname;
    final long starttime;
    final long overtime;
    /**
     * status is free text compared with String.equals, so case and spacing must match exactly.
     */
    final String status;
    final int failcode;
    final String remark;

    public SyncRecord(
        int id,
        String taskid,
        String localroot,
        String remoteroot,
        String originrelative,
        String targerelative,
        String filename,
        long size,
        int filetype,
        int op,
        String eventhandname,
        long starttime,
        long overtime,
        String status,
        int failcode,
        String remark
    ) {
        // Arguments are stored as given with no null check, though equals later calls equals on
        // every String field of this record.
        this.id = id;
        this.taskid = taskid;
        this.localroot = localroot;
        this.remoteroot = remoteroot;
        this.originrelative = originrelative;
        this.targerelative = targerelative;
        this.filename = filename;
        this.size = size;
        this.filetype = filetype;
        this.op = op;
        this.eventhandname = eventhandname;
        this.starttime = starttime;
        this.overtime = overtime;
        this.status = status;
        this.failcode = failcode;
        this.remark = remark;
    }

    public int getId() {
        return this.id;
    }

    public String getTaskid() {
        return this.taskid;
    }

    public String getLocalroot() {
        return this.localroot;
    }

    public String getRemoteroot() {
        return this.remoteroot;
    }

    public String getOriginrelative() {
        return this.originrelative;
    }

    public String getTargerelative() {
        return this.targerelative;
    }

    public String getFilename() {
        return this.filename;
    }

    public long getSize() {
        return this.size;
    }

    public int getFiletype() {
        return this.filetype;
    }

    public int getOp() {
        return this.op;
    }

    public String getEventhandname() {
        return this.eventhandname;
    }

    public long getStarttime() {
        return this.starttime;
    }

    public long getOvertime() {
        return this.overtime;
    }

    public String getStatus() {
        return this.status;
    }

    public int getFailcode() {
        return this.failcode;
    }

    public String getRemark() {
        return this.remark;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        // A null or non-SyncRecord argument leaves r false.
        if (obj instanceof SyncRecord) {
            SyncRecord o = (SyncRecord) obj;
            // id is compared first, so records with different ids fail at once. The String fields
            // then use equals and throw NullPointerException if null on this side, while the int
            // and long fields use ==.
            r = (this.id == o.id)
                    && (this.taskid.equals(o.taskid))
                    && (this.localroot.equals(o.localroot))
                    && (this.remoteroot.equals(o.remoteroot))
                    && (this.originrelative.equals(o.originrelative))
                    && (this.targerelative.equals(o.targerelative))
                    && (this.filename.equals(o.filename))
                    && (this.size == o.size)
                    && (this.filetype == o.filetype)
                    && (this.op == o.op)
                    && (this.eventhandname.equals(o.eventhandname))
                    && (this.starttime == o.starttime)
                    && (this.overtime == o.overtime)
                    && (this.status.equals(o.status))
                    && (this.failcode == o.failcode)
                    && (this.remark.equals(o.remark));
        }
        return r;
    }
}
