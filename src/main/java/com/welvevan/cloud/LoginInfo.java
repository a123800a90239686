/*
 * Record of one login: the server connection, credentials, a remember setting, token, session,
 * certificate, numeric user id and host id, each held exactly as passed in.
 */
package com.welvevan.cloud;

import java.util.Objects;

public class LoginInfo {
    final ConnectionInfo server;
    final String username;
    final String password;
    /**
     * remember is a plain int compared with ==, and its values are not checked here.
     */
    final int remember;
    final String token;
    final String session;
    final String cert;
    final long userid;
    final String hostid;

    public LoginInfo(
            ConnectionInfo server,
            String username,
            String password,
            int remember,
            String token,
            String session,
            String cert,
            long userid,
            String hostid) {
        this.server = server;
        this.username = username;
        this.password = password;
        this.remember = remember;
        this.token = token;
        this.session = session;
        this.cert = cert;
        this.userid = userid;
        this.hostid = hostid;
    }

    public ConnectionInfo getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public int getRemember() {
        return remember;
    }

    public String getToken() {
        return token;
    }

    public String getSession() {
        return session;
    }

    public String getCert() {
        return cert;
    }

    public long getUserid() {
        return userid;
    }

    public String getHostid() {
        return hostid;
    }

    /**
     * Compares all nine fields in declaration order and stops at the first mismatch. Object fields
     * use their own equals, so a null in this object's field throws NullPointerException, while a
     * null String in the other object just compares unequal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof LoginInfo) {
            LoginInfo other = (LoginInfo) obj;
            ret = this.server.equals(other.server);
            ret = ret && this.username.equals(other.username);
            ret = ret && this.password.equals(other.password);
            ret = ret && this.remember == other.remember;
            ret = ret && this.token.equals(other.token);
            ret = ret && this.session.equals(other.session);
            ret = ret && this.cert.equals(other.cert);
            ret = ret && this.userid == other.userid;
            ret = ret && this.hostid.equals(other.hostid);

        }
        return ret;

    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal logins hash alike, as HashMap
        // and HashSet need.
        return Objects.hash(server, username, password, remember, token, session, cert, userid, hostid);
    }
}
