/*
 * Describes one file in this package's own model: name, path, size, content type, two hashes,
 * remote path and folder, task id, and several int and long attributes, all fixed at construction.
 * Getters return the stored values and equals compares all fifteen fields. DownloadFileControl
 * holds one of these and delegates to this equals. Any class in this package that also needs
 * java.io.File has to name it fully qualified.
 */
package com.welvevan.cloud;

public class File {

    final String name;

    final String fullpathutf8;

    final long size;

    final String contenttype;

    final long lastmodifieddate;

    final String filehash;

    final String remotepath;

    final String taskid;

    final String checkhash;

    final long checksize;

    final int securitylevel;

    final int origin;

    final String remotefolder;

    final long createdate;

    final int type;

    /**
     * Assigns each argument verbatim; nothing ties size to checksize or filehash to checkhash, so
     * each pair may hold different values.
     */
    public File(
            String name,

            String fullpathutf8,

            long size,

            String contenttype,

            long lastmodifieddate,

            String filehash,

            String remotepath,

            String taskid,

            String checkhash,

            long checksize,

            int securitylevel,

            int origin,

            String remotefolder,

            long createdate,

            int type

    ) {
        this.name = name;
        this.fullpathutf8 = fullpathutf8;
        this.size = size;
        this.contenttype = contenttype;
        this.lastmodifieddate = lastmodifieddate;
        this.filehash = filehash;
        this.remotepath = remotepath;
        this.taskid = taskid;
        this.checkhash = checkhash;
        this.checksize = checksize;
        this.securitylevel = securitylevel;
        this.origin = origin;
        this.remotefolder = remotefolder;
        this.createdate = createdate;
        this.type = type;
    }


    public String getName() {
        return name;
    }


    public String getFullpathutf8() {
        return fullpathutf8;
    }


    public long getSize() {
        return size;
    }


    public String getContenttype() {
        return contenttype;
    }


    public long getLastmodifieddate() {
        return lastmodifieddate;
    }


    public String getFilehash() {
        return filehash;
    }


    public String getRemotepath() {
        return remotepath;
    }


    public String getTaskid() {
        return taskid;
    }


    public String getCheckhash() {
        return checkhash;
    }


    public long getChecksize() {
        return checksize;
    }


    public int getSecuritylevel() {
        return securitylevel;
    }


    public int getOrigin() {
        return origin;
    }


    public String getRemotefolder() {
        return remotefolder;
    }


    public long getCreatedate() {
        return createdate;
    }


    public int getType() {
        return type;
    }


    @Override
    public boolean equals(Object o) {
        // Both hashes, both sizes and both remotepath and remotefolder take part, so two Files
        // with the same name and content but a different remote location are unequal. String
        // fields in this object must be non-null, or the comparison throws NullPointerException.
        return o instanceof File other && name.equals(other.name) && fullpathutf8.equals(other.fullpathutf8) && size == other.size && contenttype.equals(other.contenttype) && lastmodifieddate == other.lastmodifieddate && filehash.equals(other.filehash) && remotepath.equals(other.remotepath) && taskid.equals(other.taskid) && checkhash.equals(other.checkhash) && checksize == other.checksize && securitylevel == other.securitylevel && origin == other.origin && remotefolder.equals(other.remotefolder) && createdate == other.createdate && type == other.type;
    }
}
