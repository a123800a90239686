/*
 * Holds the state of one user account as twenty-two final fields: a server ConnectionInfo, name,
 * password, token, session, host and cert strings, an id map, size and file counts, a friends
 * list, two check ints, an error code and message, a salt and an upload limit. The constructor
 * stores every value as given, the getters return them unchanged, and equals compares them all,
 * password and token included. LOGINMESSAGE is a class-level constant and belongs to no instance.
 */
package com.welvevan.cloud;

import java.util.ArrayList;
import java.util.HashMap;

public class UserInfo {
	/**
	 * Shared by the class, independent of any instance, and not part of equals.
	 */
	public final static String LOGINMESSAGE = "welcome";

    final ConnectionInfo server;
    final String username;
    final String password;
    final int remember;
    final String token;
    final String session;
    final String hostid;
    final String cert;
    final long userid;
    final String usertitle;
    /**
     * HashMap.equals ignores insertion order, so two maps with the same key-value pairs added in
     * different orders compare equal.
     */
    final HashMap<String, String> ids;
    /**
     * usedsize and totalsize are independent longs; nothing here checks that usedsize stays within
     * totalsize.
     */
    final long usedsize;
    final long totalsize;
    final long lastlogin;
    final long files;
    /**
     * Unlike ids, this is a list, so the order of friends matters in equals.
     */
    final ArrayList<User> friends;
    final int checkstart;
    final int checksize;
    final int errorcode;
    final String errormessage;
    final String hashsalt;
    final long uploadlimit;

    public UserInfo(
        ConnectionInfo server,
        String username,
        String password,
        int remember,
        String token,
        String session,
        String hostid,
        String cert,
        long userid,
        String usertitle,
        HashMap<String, String> ids,
        long usedsize,
        long totalsize,
        long lastlogin,
        long files,
        ArrayList<User> friends,
        int checkstart,
        int checksize,
        int errorcode,
        String errormessage,
        String hashsalt,
        long uploadlimit
    ) {
        // Values are stored without checks or copies, so the ids map and friends list stay shared
        // with the caller.
        this.server = server;
        this.username = username;
        this.password = password;
        this.remember = remember;
        this.token = token;
        this.session = session;
        this.hostid = hostid;
        this.cert = cert;
        this.userid = userid;
        this.usertitle = usertitle;
        this.ids = ids;
        this.usedsize = usedsize;
        this.totalsize = totalsize;
        this.lastlogin = lastlogin;
        this.files = files;
        this.friends = friends;
        this.checkstart = checkstart;
        this.checksize = checksize;
        this.errorcode = errorcode;
        this.errormessage = errormessage;
        this.hashsalt = hashsalt;
        this.uploadlimit = uploadlimit;
    }

    public ConnectionInfo getServer() {
        return this.server;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public int getRemember() {
        return this.remember;
    }

    public String getToken() {
        return this.token;
    }

    public String getSession() {
        return this.session;
    }

    public String getHostid() {
        return this.hostid;
    }

    public String getCert() {
        return this.cert;
    }

    public long getUserid() {
        return this.userid;
    }

    public String getUsertitle() {
        return this.usertitle;
    }

    /**
     * Returns the held map itself; a put through it changes this UserInfo and its equals result.
     */
    public HashMap<String, String> getIds() {
        return this.ids;
    }

    public long getUsedsize() {
        return this.usedsize;
    }

    public long getTotalsize() {
        return this.totalsize;
    }

    public long getLastlogin() {
        return this.lastlogin;
    }

    public long getFiles() {
        return this.files;
    }

    public ArrayList<User> getFriends() {
        return this.friends;
    }

    public int getCheckstart() {
        return this.checkstart;
    }

    public int getChecksize() {
        return this.checksize;
    }

    public int getErrorcode() {
        return this.errorcode;
    }

    public String getErrormessage() {
        return this.errormessage;
    }

    public String getHashsalt() {
        return this.hashsalt;
    }

    public long getUploadlimit() {
        return this.uploadlimit;
    }

    @Override
    public boolean equals(Object obj) {
        boolean r = false;
        // A null argument or another class fails instanceof and returns false before any field is
        // read.
        if (obj instanceof UserInfo) {
            UserInfo o = (UserInfo) obj;
            // Comparison runs in declaration order and stops at the first mismatch. Every String,
            // server, ids and friends is dereferenced on this side, so any of them being null
            // throws NullPointerException; the numeric fields use ==.
            r = (this.server.equals(o.server))
                    && (this.username.equals(o.username))
                    && (this.password.equals(o.password))
                    && (this.remember == o.remember)
                    && (this.token.equals(o.token))
                    && (this.session.equals(o.session))
                    && (this.hostid.equals(o.hostid))
                    && (this.cert.equals(o.cert))
                    && (this.userid == o.userid)
                    && (this.usertitle.equals(o.usertitle))
                    && (this.ids.equals(o.ids))
                    && (this.usedsize == o.usedsize)
                    && (this.totalsize == o.totalsize)
                    && (this.lastlogin == o.lastlogin)
                    && (this.files == o.files)
                    && (this.friends.equals(o.friends))
                    && (this.checkstart == o.checkstart)
                    && (this.checksize == o.checksize)
                    && (this.errorcode == o.errorcode)
                    && (this.errormessage.equals(o.errormessage))
                    && (this.hashsalt.equals(o.hashsalt))
                    && (this.uploadlimit == o.uploadlimit);
        }
        return r;
    }
}
