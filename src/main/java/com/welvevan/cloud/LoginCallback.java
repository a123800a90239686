/*
 * Callback pair: onLogin receives the user info, and onFail receives an error code and a message.
 */
package com.welvevan.cloud;

public abstract class LoginCallback {

    public abstract boolean onLogin(UserInfo userinfo);

    public abstract boolean onFail(int code, String errmsg);

}
