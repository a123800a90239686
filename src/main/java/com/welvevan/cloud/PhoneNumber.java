/*
 * Record of a phone number with its PhoneType and tags.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class PhoneNumber {
    final String number;
    final PhoneType type;
    final ArrayList<String> tag;
    public PhoneNumber(
            String number,
            PhoneType type,
            ArrayList<String> tag) {
        this.number = number;
        this.type = type;
        this.tag = tag;
    }
    public String getNumber() { return number; }
    public PhoneType getType() { return type; }
    public ArrayList<String> getTag() { return tag; }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof PhoneNumber) {
            PhoneNumber other = (PhoneNumber) obj;
            ret = this.number.equals(other.number);
            // Enum constants are single instances, so == compares the type, and it also tolerates
            // null here, unlike the String and list checks.
            ret = ret && this.type == other.type;
            ret = ret && this.tag.equals(other.tag);

        }
        return ret;

    }

}
