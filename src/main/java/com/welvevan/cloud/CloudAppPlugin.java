/*
 * Cordova plugin that loads the native libraries and hands each action to CloudApp.invokeJson.
 */
package com.welvevan.cloud;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class CloudAppPlugin extends CordovaPlugin {

    static {
        // Each load has its own try, so one failing does not stop the other; failures are only
        // printed.
        try {
            System.loadLibrary("crystax");
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        try {
            System.loadLibrary("cloud");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute(String action, String rawArgs, CallbackContext callbackContext) throws JSONException {
        String reply = CloudApp.invokeJson(action,rawArgs);
        // Every reply, whatever its content, goes to success, and execute returns true.
        callbackContext.success(reply);
        return true;
    }
}
