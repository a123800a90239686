package com.welvevan.box;

import android.os.Bundle;
import org.apache.cordova.CordovaActivity;

/**
 * Cordova's usual start: the launch URL from res/xml/config.xml in the Cordova web view.
 */
public class MainActivity extends CordovaActivity {
    /**
     * super.onCreate has to run first: it reads config.xml and sets launchUrl, which loadUrl
     * needs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
