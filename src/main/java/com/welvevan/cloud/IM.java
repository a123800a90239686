/*
 * Pair of an account and its type.
 */
package com.welvevan.cloud;

import java.util.Objects;

public class IM {
    final String account;
    final String type;
    public IM(
            String account,
            String type) {
        this.account = account;
        this.type = type;
    }
    public String getAccount() { return account; }
    public String getType() { return type; }

    /**
     * Equal only when both account and type are equal. A null account or type on this object
     * throws NullPointerException, while hashCode accepts nulls through Objects.hash.
     */
    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof IM) {
            IM other = (IM) obj;
            ret = this.account.equals(other.account);
            ret = ret && this.type.equals(other.type);

        }
        return ret;

    }

    @Override
    public int hashCode() {
        return Objects.hash(account, type);
    }
}
