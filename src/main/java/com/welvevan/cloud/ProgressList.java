/*
 * Wraps a list of Progress entries. Two lists are equal when they hold equal entries in the same
 * order, each checked by Progress.equals.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class ProgressList {
    final ArrayList<Progress> progresses;
    public ProgressList(
            ArrayList<Progress> progresses) {
        this.progresses = progresses;
    }
    public ArrayList<Progress> getProgresses() { return progresses; }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof ProgressList) {
            ProgressList other = (ProgressList) obj;
            ret = this.progresses.equals(other.progresses);
        }
        return ret;

    }

}
