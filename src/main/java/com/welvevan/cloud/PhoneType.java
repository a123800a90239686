/*
 * Five phone kinds: work mobile, work phone, home mobile, home phone and other.
 */
package com.welvevan.cloud;

public enum PhoneType {
    WORKMOBILE,
    WORKPHONE,
    HOMEMOBILE,
    HOMEPHONE,
    OTHERPHONE;
}
