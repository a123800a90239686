/*
 * Lists six status values as an enum, compared by identity.
 */
package com.welvevan.cloud;

public enum SyncstatusEnum {
    DIFF,
    SAME,
    HASSYNC,
    HASDEL,
    HASFILTER,
    OTHERSTATUS
}
