/*
 * Holds an origin path and a new path, each with a relative form, plus a hash, a long size and an
 * int filetype, all final and set in the constructor. There is no equals override, so instances
 * are equal only when identical, and filetype is a plain int, not a FiletypeEnum.
 */
package com.welvevan.cloud;

public class HandleRemote {
    final String originpath;

    final String originrelative;

    final String newpath;

    final String newpathrelative;

    final String hash;

    final long size;

    final int filetype;

    /**
     * Stores each argument as passed; nothing checks that a relative path matches its full
     * counterpart.
     */
    public HandleRemote(
            String originpath,

            String originrelative,

            String newpath,

            String newpathrelative,

            String hash,

            long size,

            int filetype

    ) {
        this.originpath = originpath;
        this.originrelative = originrelative;
        this.newpath = newpath;
        this.newpathrelative = newpathrelative;
        this.hash = hash;
        this.size = size;
        this.filetype = filetype;
    }


    public String getOriginpath() {
        return originpath;
    }


    public String getOriginrelative() {
        return originrelative;
    }


    public String getNewpath() {
        return newpath;
    }


    public String getNewpathrelative() {
        return newpathrelative;
    }


    public String getHash() {
        return hash;
    }


    public long getSize() {
        return size;
    }


    public int getFiletype() {
        return filetype;
    }
}
