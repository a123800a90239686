/*
 * Wraps a list of DownloadFileControl records, keeping the caller's ArrayList by reference and
 * returning that same list from its getter.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class DownloadFileControls {
    final ArrayList<DownloadFileControl> downloadfilecontrols;


    public DownloadFileControls(
            ArrayList<DownloadFileControl> downloadfilecontrols

    ) {
        this.downloadfilecontrols = downloadfilecontrols;
    }


    public ArrayList<DownloadFileControl> getDownloadfilecontrols() {
        return downloadfilecontrols;
    }


    /**
     * Equal when both lists hold equal elements in the same order, each compared through
     * DownloadFileControl.equals.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadFileControls && downloadfilecontrols.equals(((DownloadFileControls) o).downloadfilecontrols);
    }
}
