/*
 * Describes one upload job as eleven final fields: a list of File objects, a remote folder, a
 * FileTarget, a task id, several int codes, a status string, an operateid and a count. The
 * constructor stores each value as given, and equals compares all eleven. Two tasks match only
 * when their file lists hold equal files in the same order and every other value agrees.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class UploadTask {
    final ArrayList<File> localfiles;
    final String remotefolder;
    final FileTarget target;
    final String taskid;
    final int securitylevel;
    final int startor;
    final String status;
    final int origin;
    final String operateid;
    /**
     * waituploadcount is stored on its own and is not derived from localfiles.size(); nothing here
     * keeps the two in step.
     */
    final int waituploadcount;
    final int errorcode;

    public UploadTask(
        ArrayList<File> localfiles,
        String remotefolder,
        FileTarget target,
        String taskid,
        int securitylevel,
        int startor,
        String status,
        int origin,
        String operateid,
        int waituploadcount,
        int errorcode
    ) {
        // localfiles is kept by reference, so adding or removing files through the caller's list
        // or getLocalfiles changes this task and its equals result.
        this.localfiles = localfiles;
        this.remotefolder = remotefolder;
        this.target = target;
        this.taskid = taskid;
        this.securitylevel = securitylevel;
        this.startor = startor;
        this.status = status;
        this.origin = origin;
        this.operateid = operateid;
        this.waituploadcount = waituploadcount;
        this.errorcode = errorcode;
    }

    public ArrayList<File> getLocalfiles() {
        return this.localfiles;
    }

    public String getRemotefolder() {
        return this.remotefolder;
    }

    public FileTarget getTarget() {
        return this.target;
    }

    public String getTaskid() {
        return this.taskid;
    }

    public int getSecuritylevel() {
        return this.securitylevel;
    }

    public int getStartor() {
        return this.startor;
    }

    public String getStatus() {
        return this.status;
    }

    public int getOrigin() {
        return this.origin;
    }

    public String getOperateid() {
        return this.operateid;
    }

    public int getWaituploadcount() {
        return this.waituploadcount;
    }

    public int getErrorcode() {
        return this.errorcode;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        if (obj instanceof UploadTask) {
            UploadTask o = (UploadTask) obj;
            // localfiles is compared first through ArrayList.equals, which calls File.equals on
            // each pair in order. Every object field must be non-null on this side; the ints use
            // ==.
            r = (this.localfiles.equals(o.localfiles))
                    && (this.remotefolder.equals(o.remotefolder))
                    && (this.target.equals(o.target))
                    && (this.taskid.equals(o.taskid))
                    && (this.securitylevel == o.securitylevel)
                    && (this.startor == o.startor)
                    && (this.status.equals(o.status))
                    && (this.origin == o.origin)
                    && (this.operateid.equals(o.operateid))
                    && (this.waituploadcount == o.waituploadcount)
                    && (this.errorcode == o.errorcode);
        }
        return r;
    }
}
