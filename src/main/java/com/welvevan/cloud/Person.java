/*
 * Contact record: an id, a name, notes, and lists of phone numbers, emails, IM accounts, groups,
 * addresses, extra info, binary items and external ids. The lists are kept as the caller's own
 * ArrayLists, and equality compares every field.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class Person {
    final String puuid;
    final String name;
    final ArrayList<PhoneNumber> phones;
    final ArrayList<Email> emails;
    final ArrayList<IM> ims;
    final ArrayList<String> group;
    final ArrayList<Address> addresses;
    final String notes;
    final ArrayList<OtherInfo> others;
    final ArrayList<OtherBinary> otherbinarys;
    final ArrayList<String> externalids;
    /**
     * No argument is copied or checked, so later changes to a passed-in list show up in this
     * Person, and a null argument is kept as null.
     */
    public Person(
            String puuid,
            String name,
            ArrayList<PhoneNumber> phones,
            ArrayList<Email> emails,
            ArrayList<IM> ims,
            ArrayList<String> group,
            ArrayList<Address> addresses,
            String notes,
            ArrayList<OtherInfo> others,
            ArrayList<OtherBinary> otherbinarys,
            ArrayList<String> externalids) {
        this.puuid = puuid;
        this.name = name;
        this.phones = phones;
        this.emails = emails;
        this.ims = ims;
        this.group = group;
        this.addresses = addresses;
        this.notes = notes;
        this.others = others;
        this.otherbinarys = otherbinarys;
        this.externalids = externalids;
    }
    public String getPuuid() { return puuid; }
    public String getName() { return name; }
    public ArrayList<PhoneNumber> getPhones() { return phones; }
    public ArrayList<Email> getEmails() { return emails; }
    public ArrayList<IM> getIms() { return ims; }
    public ArrayList<String> getGroup() { return group; }
    public ArrayList<Address> getAddresses() { return addresses; }
    public String getNotes() { return notes; }
    public ArrayList<OtherInfo> getOthers() { return others; }
    public ArrayList<OtherBinary> getOtherbinarys() { return otherbinarys; }
    public ArrayList<String> getExternalids() { return externalids; }

    /**
     * Starts with puuid and stops at the first mismatch. List fields compare element by element in
     * order using each element's equals, so the same two phones listed in swapped order make two
     * Persons unequal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof Person) {
            Person other = (Person) obj;
            ret = this.puuid.equals(other.puuid);
            ret = ret && this.name.equals(other.name);
            ret = ret && this.phones.equals(other.phones);
            ret = ret && this.emails.equals(other.emails);
            ret = ret && this.ims.equals(other.ims);
            ret = ret && this.group.equals(other.group);
            ret = ret && this.addresses.equals(other.addresses);
            // notes is compared like the other Strings, so a null notes on this object throws
            // NullPointerException once all earlier fields match.
            ret = ret && this.notes.equals(other.notes);
            ret = ret && this.others.equals(other.others);
            ret = ret && this.otherbinarys.equals(other.otherbinarys);
            ret = ret && this.externalids.equals(other.externalids);
        }
        return ret;

    }

}
