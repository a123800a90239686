/*
 * Lists seven platform values as an enum, the last being OTHER.
 */
package com.welvevan.cloud;

public enum SystemEnum {
    WINDOWS,
    WINDOWSPHONE,
    IOS,
    MACOSX,
    ANDROIDENUM,
    LINUX,
    OTHER
}
