/*
 * Records one transfer's file name, full path, size, type text, a long creation value, a success
 * flag and an int security level in final fields read through getters. It overrides no equals, so
 * two instances with identical values still compare unequal unless they are the same object.
 */
package com.welvevan.cloud;

public class TransferHistory {
    final String filename;
    final String fullpath;
    final long size;
    final String type;
    final long createdat;
    final boolean succeeded;
    final int securitylevel;

    public TransferHistory(
        String filename,
        String fullpath,
        long size,
        String type,
        long createdat,
        boolean succeeded,
        int securitylevel
    ) {
        this.filename = filename;
        this.fullpath = fullpath;
        this.size = size;
        this.type = type;
        this.createdat = createdat;
        this.succeeded = succeeded;
        this.securitylevel = securitylevel;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getFullpath() {
        return this.fullpath;
    }

    public long getSize() {
        return this.size;
    }

    public String getType() {
        return this.type;
    }

    public long getCreatedat() {
        return this.createdat;
    }

    public boolean getSucceeded() {
        return this.succeeded;
    }

    public int getSecuritylevel() {
        return this.securitylevel;
    }

}
