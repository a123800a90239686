/*
 * Count and total size of the files read for one task and operation type. These are plain values
 * with no equals or hashCode overrides, so instances compare by identity.
 */
package com.welvevan.cloud;

public class ReadProgress {
    final int readfilenum;
    final long readfilesize;
    final String taskid;
    final int optype;
    public ReadProgress(
            int readfilenum,
            long readfilesize,
            String taskid,
            int optype) {
        this.readfilenum = readfilenum;
        this.readfilesize = readfilesize;
        this.taskid = taskid;
        this.optype = optype;
    }
    public int getReadfilenum() { return readfilenum; }
    public long getReadfilesize() { return readfilesize; }
    public String getTaskid() { return taskid; }
    public int getOptype() { return optype; }
}
