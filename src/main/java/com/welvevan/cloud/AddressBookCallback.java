/*
 * Handlers for a failed load with its code and text, and for a loaded book with its path.
 */
package com.welvevan.cloud;

public abstract class AddressBookCallback {
    public abstract boolean onFail(ErrorEnum errcode,String errstring);
    public abstract boolean onLoad(String path,AddressBook addressbook);
}
