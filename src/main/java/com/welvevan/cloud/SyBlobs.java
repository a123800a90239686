/*
 * Record of one blob entry: a fast string, a size, a time and a name.
 */
package com.welvevan.cloud;

public class SyBlobs {
    final String fast;
    final long size;
    final long time;
    final String name;
    public SyBlobs(
            String fast,
            long size,
            long time,
            String name) {
        this.fast = fast;
        this.size = size;
        this.time = time;
        this.name = name;
    }
    public String getFast() { return fast; }
    public long getSize() { return size; }
    public long getTime() { return time; }
    public String getName() { return name; }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof SyBlobs) {
            SyBlobs other = (SyBlobs) obj;
            // Equal when fast, size, time and name all match. Numbers compare with == and Strings
            // with equals, and a null String on this object throws NullPointerException.
            ret = this.fast.equals(other.fast);
            ret = ret && this.size == other.size;
            ret = ret && this.time == other.time;
            ret = ret && this.name.equals(other.name);
        }
        return ret;

    }

}
