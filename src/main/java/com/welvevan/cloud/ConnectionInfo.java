/*
 * Holds a url, a system value and a property map, with equality and hashing over all three.
 */
package com.welvevan.cloud;

import java.util.HashMap;
import java.util.Objects;

public class ConnectionInfo {
    final String url;
    final SystemEnum system;
    /**
     * Stored and returned by reference, so changes to the caller's map alter equals and hashCode
     * of this object.
     */
    final HashMap<String, String> props;

    public ConnectionInfo(String url, SystemEnum system, HashMap<String, String> props) {
        this.url = url;
        this.system = system;
        this.props = props;
    }

    public String getUrl() {
        return url;
    }

    public SystemEnum getSystem() {
        return system;
    }

    public HashMap<String, String> getProps() {
        return props;
    }

    @Override
    public boolean equals(Object object) {
        boolean res = false;
        if (object instanceof ConnectionInfo) {
            ConnectionInfo other = (ConnectionInfo)object;
            // url and props compare by equals, system by reference identity.
            if (this.url.equals(other.url) && this.system == other.system && this.props.equals(other.props)) {
                res = true;
            }
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects share a hash.
        return Objects.hash(url, system, props);
    }
}
