/*
 * Wrapper for a list of strings, used by Host.deleteConfig for its task ids argument.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class StringList {
    final ArrayList<String> items;
    public StringList(
            ArrayList<String> items) {
        this.items = items;
    }
    public ArrayList<String> getItems() { return items; }

}
