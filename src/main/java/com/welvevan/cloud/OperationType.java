/*
 * Two operation kinds: uploading a file and downloading one.
 */
package com.welvevan.cloud;

public enum OperationType {
    UPLOADFILE,
    DOWNLOADFILE;
}
