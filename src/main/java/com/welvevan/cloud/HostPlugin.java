/*
 * Cordova plugin that hands every action and its raw argument string to Host.invokeJson and
 * reports the returned string as success.
 */
package com.welvevan.cloud;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class HostPlugin extends CordovaPlugin {
  static{
     try {
    System.loadLibrary("crystax");
     } catch(Throwable ex)
        {
          ex.printStackTrace();
        }


     // Load failures are only printed, so a missing library shows up later as an
     // UnsatisfiedLinkError from the first native call.
     try {
    System.loadLibrary("cloud");
     } catch(Throwable e)
        {
          e.printStackTrace();
        }
  }


  public boolean execute(String action, String args, CallbackContext callbackcontext)
  throws JSONException
  {
    String result = Host.invokeJson(action,args);
    callbackcontext.success(result);
     return true;
  }
}
