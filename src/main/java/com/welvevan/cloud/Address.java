/*
 * Value holder for one postal address: a kind from AddressType, its text parts and a tag list. All
 * of them are set once in the constructor, read back through getters and compared field by field
 * in equals.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class Address {

    /**
     * The tag list is stored by reference, so later changes to the caller's list show up here and
     * through getTag.
     */
    public Address(
            final AddressType type
    ,final String country
    ,final String state
    ,final String city
    ,final String address
    ,final String postcode
    ,final String notes
    ,final ArrayList<String> tag) {
        this.type = type;
        this.country = country;
        this.state = state;
        this.city = city;
        this.address = address;
        this.postcode = postcode;
        this.notes = notes;
        this.tag = tag;
    }

    public AddressType getType() { return type; }

    public String getCountry() { return country; }

    public String getState() { return state; }

    public String getCity() { return city; }

    public String getAddress() { return address; }

    public String getPostcode() { return postcode; }

    public String getNotes() { return notes; }

    public ArrayList<String> getTag() { return tag; }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Address) {
            Address other = (Address) o;
            // The enum is compared by identity, and the strings and the list use equals. A null
            // field on this object throws NullPointerException, while a null on the other object
            // just gives false. Tags must match in order, so ["a","b"] does not equal ["b","a"].
            return this.type == other.type
                    && this.country.equals(other.country)
                    && this.state.equals(other.state)
                    && this.city.equals(other.city)
                    && this.address.equals(other.address)
                    && this.postcode.equals(other.postcode)
                    && this.notes.equals(other.notes)
                    && this.tag.equals(other.tag);
        }
        return false;
    }

    final AddressType type;
    final String country;
    final String state;
    final String city;
    final String address;
    final String postcode;
    final String notes;
    final ArrayList<String> tag;
}
