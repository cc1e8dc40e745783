package com.nordanix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity; web code reaches TaskCheckPlugin through its bridge.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register before super.onCreate, which initializes the Bridge plugins.
        registerPlugin(TaskCheckPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
