/*
 * Wraps a list of UploadTask entries; equals defers to ArrayList.equals, so list order and each
 * UploadTask.equals decide the result.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class UploadTasks {
    final ArrayList<UploadTask> uploadtasks;

    public UploadTasks(
        ArrayList<UploadTask> uploadtasks
    ) {
        this.uploadtasks = uploadtasks;
    }

    public ArrayList<UploadTask> getUploadtasks() {
        return this.uploadtasks;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        if (obj instanceof UploadTasks) {
            UploadTasks o = (UploadTasks) obj;
            r = this.uploadtasks.equals(o.uploadtasks);
        }
        return r;
    }
}
