/*
 * Wraps a list of TransferHistory entries, kept by reference and returned uncopied; equality is
 * identity.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class TransferHistoryList {
    final ArrayList<TransferHistory> items;

    public TransferHistoryList(
        ArrayList<TransferHistory> items
    ) {
        this.items = items;
    }

    public ArrayList<TransferHistory> getItems() {
        return this.items;
    }

}
