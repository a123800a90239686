/*
 * Named list of Person entries, set in the constructor and compared by name and by list contents.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class AddressBook {

    public AddressBook(
            final String name
    ,final ArrayList<Person> people) {
        this.name = name;
        this.people = people;
    }

    public String getName() { return name; }

    public ArrayList<Person> getPeople() { return people; }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AddressBook) {
            AddressBook other = (AddressBook) o;
            // ArrayList.equals lets Person.equals decide each pair, and order counts.
            return this.name.equals(other.name)
                    && this.people.equals(other.people);
        }
        return false;
    }

    final String name;
    final ArrayList<Person> people;
}
