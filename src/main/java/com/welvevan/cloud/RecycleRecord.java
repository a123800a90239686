/*
 * Entry for one item in a recycle area: its original path, its path in the recycle area, its
 * removal and modification times, a file hash, a size and an int type.
 */
package com.welvevan.cloud;

public class RecycleRecord {
    final String origfilepath;
    final String recyclepath;
    final long removetime;
    final long modifytime;
    final String filehash;
    final long size;
    final int type;

    /**
     * Values are stored as given. Times and size are longs whose units this class does not fix.
     */
    public RecycleRecord(
            String origfilepath,
            String recyclepath,
            long removetime,
            long modifytime,
            String filehash,
            long size,
            int type) {
        this.origfilepath = origfilepath;
        this.recyclepath = recyclepath;
        this.removetime = removetime;
        this.modifytime = modifytime;
        this.filehash = filehash;
        this.size = size;
        this.type = type;
    }

    public String getOrigfilepath() {
        return origfilepath;
    }

    public String getRecyclepath() {
        return recyclepath;
    }

    public long getRemovetime() {
        return removetime;
    }

    public long getModifytime() {
        return modifytime;
    }

    public String getFilehash() {
        return filehash;
    }

    public long getSize() {
        return size;
    }

    public int getType() {
        return type;
    }

    /**
     * Equal only when all seven fields match, checked in declaration order. Strings use equals and
     * numbers use ==, so a null path or hash on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof RecycleRecord) {
            RecycleRecord other = (RecycleRecord) obj;
            ret = this.origfilepath.equals(other.origfilepath);
            ret = ret && this.recyclepath.equals(other.recyclepath);
            ret = ret && this.removetime == other.removetime;
            ret = ret && this.modifytime == other.modifytime;
            ret = ret && this.filehash.equals(other.filehash);
            ret = ret && this.size == other.size;
            ret = ret && this.type == other.type;

        }
        return ret;

    }

}
