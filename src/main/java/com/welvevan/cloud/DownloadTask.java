/*
 * Carries one download task as eighteen final fields: status and identifier strings, remote and
 * local paths, a FileTarget, a hash string, the long values updatetime, createtime and size, a
 * content type, and several int counters and codes. Getters return each field unchanged and equals
 * compares all eighteen. DownloadFileControlHandle accepts this type in packagecontrol and
 * getfilecontrol, both of which return a DownloadFileControl.
 */
package com.welvevan.cloud;

public class DownloadTask {
    /**
     * taskid: 任务编号
     * status: 任务状态
     */

    final String status;

    final String remote;

    final String local;

    final FileTarget target;

    final String filehash;

    final long updatetime;

    final long createtime;

    final String taskid;

    final String operateid;

    final long size;

    final String contenttype;

    final int startor;

    final int origin;

    final String synclocalfolder;

    final int waitdownloadcount;

    final int errorcode;

    final int type;

    final int downloadcount;


    /**
     * Stores arguments as passed, in parameter order, with no validation; since equals calls
     * equals on every String and on target, callers must pass non-null references for those to
     * keep comparisons from throwing.
     */
    public DownloadTask(
            String status,

            String remote,

            String local,

            FileTarget target,

            String filehash,

            long updatetime,

            long createtime,

            String taskid,

            String operateid,

            long size,

            String contenttype,

            int startor,

            int origin,

            String synclocalfolder,

            int waitdownloadcount,

            int errorcode,

            int type,

            int downloadcount

    ) {
        this.status = status;
        this.remote = remote;
        this.local = local;
        this.target = target;
        this.filehash = filehash;
        this.updatetime = updatetime;
        this.createtime = createtime;
        this.taskid = taskid;
        this.operateid = operateid;
        this.size = size;
        this.contenttype = contenttype;
        this.startor = startor;
        this.origin = origin;
        this.synclocalfolder = synclocalfolder;
        this.waitdownloadcount = waitdownloadcount;
        this.errorcode = errorcode;
        this.type = type;
        this.downloadcount = downloadcount;
    }


    public String getStatus() {
        return status;
    }


    public String getRemote() {
        return remote;
    }


    public String getLocal() {
        return local;
    }


    public FileTarget getTarget() {
        return target;
    }


    public String getFilehash() {
        return filehash;
    }


    public long getUpdatetime() {
        return updatetime;
    }


    public long getCreatetime() {
        return createtime;
    }


    public String getTaskid() {
        return taskid;
    }


    public String getOperateid() {
        return operateid;
    }


    public long getSize() {
        return size;
    }


    public String getContenttype() {
        return contenttype;
    }


    public int getStartor() {
        return startor;
    }


    public int getOrigin() {
        return origin;
    }


    public String getSynclocalfolder() {
        return synclocalfolder;
    }


    public int getWaitdownloadcount() {
        return waitdownloadcount;
    }


    public int getErrorcode() {
        return errorcode;
    }


    public int getType() {
        return type;
    }


    public int getDownloadcount() {
        return downloadcount;
    }


    @Override
    public boolean equals(Object o) {
        // Fields are compared in declaration order and the check stops at the first mismatch; int
        // and long fields use ==, the rest use equals. Any difference, even in a counter such as
        // downloadcount or waitdownloadcount, makes two tasks unequal, so a copy with a changed
        // count never matches the one it came from.
        return o instanceof DownloadTask other && status.equals(other.status) && remote.equals(other.remote) && local.equals(other.local) && target.equals(other.target) && filehash.equals(other.filehash) && updatetime == other.updatetime && createtime == other.createtime && taskid.equals(other.taskid) && operateid.equals(other.operateid) && size == other.size && contenttype.equals(other.contenttype) && startor == other.startor && origin == other.origin && synclocalfolder.equals(other.synclocalfolder) && waitdownloadcount == other.waitdownloadcount && errorcode == other.errorcode && type == other.type && downloadcount == other.downloadcount;
    }
}
