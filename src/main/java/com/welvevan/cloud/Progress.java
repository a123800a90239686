/*
 * Snapshot of a transfer's progress. It holds a status text, the File involved, bytes loaded,
 * speed, total time, a message with an error code, a target, task and operation ids, remote and
 * local paths, and a count. ProgressListener.onProgress receives one, and ProgressList groups
 * several.
 */
package com.welvevan.cloud;

public class Progress {
    final String status;
    /**
     * File resolves to this package's own File type, not java.io.File, because nothing imports the
     * latter.
     */
    final File file;
    final long loaded;
    final double speed;
    final long timetotal;
    final String message;
    final int errorcode;
    /**
     * startor, origin and optype are plain ints compared with ==, and their allowed values are not
     * checked here.
     */
    final int startor;
    final FileTarget target;
    final int origin;
    final String taskid;
    final String operateid;
    final int optype;
    final String remotefile;
    final String localfile;
    final int count;
    public Progress(
            String status,
            File file,
            long loaded,
            double speed,
            long timetotal,
            String message,
            int errorcode,
            int startor,
            FileTarget target,
            int origin,
            String taskid,
            String operateid,
            int optype,
            String remotefile,
            String localfile,
            int count) {
        this.status = status;
        this.file = file;
        this.loaded = loaded;
        this.speed = speed;
        this.timetotal = timetotal;
        this.message = message;
        this.errorcode = errorcode;
        this.startor = startor;
        this.target = target;
        this.origin = origin;
        this.taskid = taskid;
        this.operateid = operateid;
        this.optype = optype;
        this.remotefile = remotefile;
        this.localfile = localfile;
        this.count = count;
    }
    public String getStatus() { return status; }
    public File getFile() { return file; }
    public long getLoaded() { return loaded; }
    public double getSpeed() { return speed; }
    public long getTimetotal() { return timetotal; }
    public String getMessage() { return message; }
    public int getErrorcode() { return errorcode; }
    public int getStartor() { return startor; }
    public FileTarget getTarget() { return target; }
    public int getOrigin() { return origin; }
    public String getTaskid() { return taskid; }
    public String getOperateid() { return operateid; }
    public int getOptype() { return optype; }
    public String getRemotefile() { return remotefile; }
    public String getLocalfile() { return localfile; }
    public int getCount() { return count; }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof Progress) {
            Progress other = (Progress) obj;
            ret = this.status.equals(other.status);
            // Object fields are compared with their own equals in declaration order, and the first
            // mismatch settles the result. A null field on this object throws NullPointerException
            // when the comparison reaches it.
            ret = ret && this.file.equals(other.file);
            ret = ret && this.loaded == other.loaded;
            // Doubles are compared with ==, so a NaN speed never matches, not even against the
            // same object, while 0.0 and -0.0 do match.
            ret = ret && this.speed == other.speed;
            ret = ret && this.timetotal == other.timetotal;
            ret = ret && this.message.equals(other.message);
            ret = ret && this.errorcode == other.errorcode;
            ret = ret && this.startor == other.startor;
            ret = ret && this.target.equals(other.target);
            ret = ret && this.origin == other.origin;
            ret = ret && this.taskid.equals(other.taskid);
            ret = ret && this.operateid.equals(other.operateid);
            ret = ret && this.optype == other.optype;
            ret = ret && this.remotefile.equals(other.remotefile);
            ret = ret && this.localfile.equals(other.localfile);
            ret = ret && this.count == other.count;
        }
        return ret;

    }

}
