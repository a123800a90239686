/*
 * Holds a numeric user id and a user name, both fixed at construction and read back through two
 * getters.
 */
package com.welvevan.cloud;

/**
 * One of the friends a UserInfo lists.
 */
public class User {
    final long userid;

    final String username;


    public User(
            long userid,

            String username

    ) {
        this.userid = userid;
        this.username = username;
    }


    public long getUserid() {
        return userid;
    }


    public String getUsername() {
        return username;
    }
}
