/*
 * Cordova plugin that loads the crystax and cloud libraries once when the class initializes,
 * printing but otherwise ignoring load failures. It forwards each action with its raw args to
 * I18n.invokeJson and returns the result string as success.
 */
package com.welvevan.cloud;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class I18nPlugin extends CordovaPlugin {
    static {
        try {
            System.loadLibrary("crystax");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }


        try {
            System.loadLibrary("cloud");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public boolean execute(String action, String args, CallbackContext callbackcontext)
            throws JSONException {
        String result = I18n.invokeJson(action, args);
        callbackcontext.success(result);
        return true;
    }
}
