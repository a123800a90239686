/*
 * Couples an address string with an EmailType and a list of tag strings, all stored by reference
 * as given.
 */
package com.welvevan.cloud;

import java.util.ArrayList;

public class Email {
    final String email;

    final EmailType type;

    final ArrayList<String> tag;


    public Email(
            String email,

            EmailType type,

            ArrayList<String> tag

    ) {
        this.email = email;
        this.type = type;
        this.tag = tag;
    }


    public String getEmail() {
        return email;
    }


    public EmailType getType() {
        return type;
    }


    public ArrayList<String> getTag() {
        return tag;
    }


    @Override
    public boolean equals(Object o) {
        // type uses == because enum constants are singletons; tag comparison is order-sensitive,
        // so the same tags in another order are unequal.
        return o instanceof Email other && email.equals(other.email) && type == other.type && tag.equals(other.tag);
    }
}
