/*
 * Wraps an ArrayList of DownloadTask shared by reference with the caller; equals holds when both
 * lists contain equal tasks in the same order.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class DownloadTasks {
    final ArrayList<DownloadTask> downloadtasks;

    public DownloadTasks(
            ArrayList<DownloadTask> downloadtasks

    ) {
        this.downloadtasks = downloadtasks;
    }


    public ArrayList<DownloadTask> getDownloadtasks() {
        return downloadtasks;
    }


    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadTasks && downloadtasks.equals(((DownloadTasks) o).downloadtasks);
    }
}
