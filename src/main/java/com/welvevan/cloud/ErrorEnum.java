/*
 * Declares three error constants with no fields or behaviour attached.
 */
package com.welvevan.cloud;

public enum ErrorEnum {

    UNKNOWNUSER,

    PASSWORDINCORRECT,

    OTHERERROR;
}
