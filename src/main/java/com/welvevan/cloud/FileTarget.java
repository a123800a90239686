/*
 * Holds two ints and two strings, gtype, gpid, bucket and roothash, that DownloadTask and
 * DownloadFileControl both keep as their target and compare through equals.
 */
package com.welvevan.cloud;

public class FileTarget {

    final int gtype;

    final int gpid;

    final String bucket;

    final String roothash;


    public FileTarget(
            int gtype,

            int gpid,

            String bucket,

            String roothash

    ) {
        this.gtype = gtype;
        this.gpid = gpid;
        this.bucket = bucket;
        this.roothash = roothash;
    }


    public int getGtype() {
        return gtype;
    }


    public int getGpid() {
        return gpid;
    }


    public String getBucket() {
        return bucket;
    }


    public String getRoothash() {
        return roothash;
    }


    @Override
    public boolean equals(Object o) {
        // The ints use == and the strings use equals; a null bucket or roothash in this object
        // throws NullPointerException.
        return o instanceof FileTarget other && gtype == other.gtype && gpid == other.gpid && bucket.equals(other.bucket) && roothash.equals(other.roothash);
    }
}
