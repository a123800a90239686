/*
 * Record of a typed binary payload with an info string and a tag list.
 */
package com.welvevan.cloud;

import java.util.ArrayList;
import java.util.Arrays;

public class OtherBinary {
    final String type;
    final String info;
    final byte[] data;
    final ArrayList<String> tag;
    public OtherBinary(
            String type,
            String info,
            byte[] data,
            ArrayList<String> tag) {
        this.type = type;
        this.info = info;
        // The array is stored by reference, not copied, so changes made through the caller's array
        // or through getData show up in this object and in its equality.
        this.data = data;
        this.tag = tag;
    }
    public String getType() { return type; }
    public String getInfo() { return info; }
    public byte[] getData() { return data; }
    public ArrayList<String> getTag() { return tag; }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof OtherBinary) {
            OtherBinary other = (OtherBinary) obj;
            ret = this.type.equals(other.type);
            ret = ret && this.info.equals(other.info);
            // Arrays.equals compares byte contents, so two records that hold equal bytes in
            // different arrays are equal.
            ret = ret && Arrays.equals(this.data,other.data);
            ret = ret && this.tag.equals(other.tag);
        }
        return ret;

    }

}
