/*
 * Wraps a list of UploadFileRecord entries. equals delegates to ArrayList.equals, which matches
 * lists of the same length whose elements are equal pair by pair in the same order.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class UploadFileRecords {
    final ArrayList<UploadFileRecord> uploadfilerecords;

    public UploadFileRecords(
        ArrayList<UploadFileRecord> uploadfilerecords
    ) {
        this.uploadfilerecords = uploadfilerecords;
    }

    public ArrayList<UploadFileRecord> getUploadfilerecords() {
        return this.uploadfilerecords;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        if (obj instanceof UploadFileRecords) {
            UploadFileRecords o = (UploadFileRecords) obj;
            r = this.uploadfilerecords.equals(o.uploadfilerecords);
        }
        return r;
    }
}
