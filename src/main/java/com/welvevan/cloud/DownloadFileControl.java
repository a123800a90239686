/*
 * Holds a download's control data in final fields set once by the constructor: two identifier
 * strings, a url, a File, a FileTarget, four long values, a completion flag, a map from string
 * keys to long values, error details and a few int and string attributes. Getters hand the stored
 * values back unchanged, and equals compares all nineteen fields. DownloadFileControlHandle's
 * native methods take and return this type, and DownloadFileControls groups instances in a list.
 */
package com.welvevan.cloud;

import java.util.HashMap;

public class DownloadFileControl {
    final String status;

    final String remote;

    /**
     * This is com.welvevan.cloud.File from the same package, not java.io.File.
     */
    final File file;

    final String url;

    final long downloadtatol;

    final long timetotal;

    final long lastsize;

    final long lasttime;

    final FileTarget target;

    final boolean completestatus;

    /**
     * Stored by reference, not copied, so a caller that keeps this map, or the one returned by
     * getBlobs, can change this object's contents and its equals result.
     */
    final HashMap<String, Long> blobs;

    final String message;

    final int errorcode;

    final String taskid;

    final String operateid;

    final int origin;

    final int startor;

    final String synclocalfolder;

    final String fulllink;

    /**
     * Performs no null or range checks and keeps each argument as given, so the non-null
     * references that equals depends on are up to the caller.
     */
    public DownloadFileControl(
            String status,

            String remote,

            File file,

            String url,

            long downloadtatol,

            long timetotal,

            long lastsize,

            long lasttime,

            FileTarget target,

            boolean completestatus,

            HashMap<String, Long> blobs,

            String message,

            int errorcode,

            String taskid,

            String operateid,

            int origin,

            int startor,

            String synclocalfolder,

            String fulllink
    ) {
        this.status = status;
        this.remote = remote;
        this.file = file;
        this.url = url;
        this.downloadtatol = downloadtatol;
        this.timetotal = timetotal;
        this.lastsize = lastsize;
        this.lasttime = lasttime;
        this.target = target;
        this.completestatus = completestatus;
        this.blobs = blobs;
        this.message = message;
        this.errorcode = errorcode;
        this.taskid = taskid;
        this.operateid = operateid;
        this.origin = origin;
        this.startor = startor;
        this.synclocalfolder = synclocalfolder;
        this.fulllink = fulllink;
    }


    public String getStatus() {
        return status;
    }


    public String getRemote() {
        return remote;
    }


    public File getFile() {
        return file;
    }


    public String getUrl() {
        return url;
    }


    public long getDownloadtatol() {
        return downloadtatol;
    }


    public long getTimetotal() {
        return timetotal;
    }


    public long getLastsize() {
        return lastsize;
    }


    public long getLasttime() {
        return lasttime;
    }


    public FileTarget getTarget() {
        return target;
    }


    public boolean getCompletestatus() {
        return completestatus;
    }


    /**
     * Returns the stored map itself, so writes through it are seen by every holder of this object.
     */
    public HashMap<String, Long> getBlobs() {
        return blobs;
    }


    public String getMessage() {
        return message;
    }


    public int getErrorcode() {
        return errorcode;
    }


    public String getTaskid() {
        return taskid;
    }


    public String getOperateid() {
        return operateid;
    }


    public int getOrigin() {
        return origin;
    }


    public int getStartor() {
        return startor;
    }


    public String getSynclocalfolder() {
        return synclocalfolder;
    }


    public String getFulllink() {
        return fulllink;
    }


    /**
     * A null or foreign argument gives false through the instanceof test; otherwise primitives use
     * == and references their own equals, stopping at the first mismatch, so a null reference
     * field in this object throws NullPointerException. Two blobs maps match when they hold the
     * same key-value pairs, whatever their insertion order.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadFileControl other && status.equals(other.status) && remote.equals(other.remote) && file.equals(other.file) && url.equals(other.url) && downloadtatol == other.downloadtatol && timetotal == other.timetotal && lastsize == other.lastsize && lasttime == other.lasttime && target.equals(other.target) && completestatus == other.completestatus && blobs.equals(other.blobs) && message.equals(other.message) && errorcode == other.errorcode && taskid.equals(other.taskid) && operateid.equals(other.operateid) && origin == other.origin && startor == other.startor && synclocalfolder.equals(other.synclocalfolder) && fulllink.equals(other.fulllink);
    }
}
