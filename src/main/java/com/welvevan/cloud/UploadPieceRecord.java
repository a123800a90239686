/*
 * Holds a file hash with two long values, index and realsize, for one piece; equals needs the hash
 * text and both numbers to match.
 */
package com.welvevan.cloud;

public class UploadPieceRecord {
    final String filehash;
    final long index;
    final long realsize;

    public UploadPieceRecord(
        String filehash,
        long index,
        long realsize
    ) {
        this.filehash = filehash;
        this.index = index;
        this.realsize = realsize;
    }

    public String getFilehash() {
        return this.filehash;
    }

    public long getIndex() {
        return this.index;
    }

    public long getRealsize() {
        return this.realsize;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        if (obj instanceof UploadPieceRecord) {
            UploadPieceRecord o = (UploadPieceRecord) obj;
            // index and realsize are compared with ==, so index 3 with realsize 4096 never equals
            // index 3 with realsize 4095.
            r = (this.filehash.equals(o.filehash))
                    && (this.index == o.index)
                    && (this.realsize == o.realsize);
        }
        return r;
    }
}
