/*
 * Pairs a SyncConfig with a list of path strings; with no equals override, two instances match
 * only when they are the same object.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class FileChanges {
    final SyncConfig sync;

    final ArrayList<String> files;

    public FileChanges(
            SyncConfig sync,

            ArrayList<String> files

    ) {
        this.sync = sync;
        this.files = files;
    }


    public SyncConfig getSync() {
        return sync;
    }


    public ArrayList<String> getFiles() {
        return files;
    }
}
