/*
 * Record of a typed info string with a list of tags.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class OtherInfo {
    final String type;
    final String info;
    final ArrayList<String> tag;
    public OtherInfo(
            String type,
            String info,
            ArrayList<String> tag) {
        this.type = type;
        this.info = info;
        this.tag = tag;
    }
    public String getType() { return type; }
    public String getInfo() { return info; }
    public ArrayList<String> getTag() { return tag; }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof OtherInfo) {
            OtherInfo other = (OtherInfo) obj;
            // Matches on type, info and tags. The tag lists compare element by element in order,
            // so [a, b] and [b, a] differ.
            ret = this.type.equals(other.type);
            ret = ret && this.info.equals(other.info);
            ret = ret && this.tag.equals(other.tag);
        }
        return ret;

    }

}
