/*
 * Holds process-wide constants and state. These are the two pairing-mode codes passed between
 * activities as intent extras, the module version strings that MainActivity fills in, and a
 * service connection that starts the binder's HTTP server on connect and stops it on disconnect.
 */
package org.telteto;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class MyApplication extends Application {

    /**
     * These are compared against the "resetType" and "type" extras, and RobotResetActivity handles
     * every value other than SmartLinkType like APType.
     */
    public static final int SmartLinkType = 1;
    public static final int APType = 2;

    public static String Module_Version_Normal = "0";
    public static String Module_Version_AWS = "0";

    private Intent mServiceIntent = null;

    private ServiceConn mServiceConn = new ServiceConn();
    private MyService.HttpServerIBinder mHttpServerIBinder = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private class ServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof MyService.HttpServerIBinder) {
                mHttpServerIBinder = (MyService.HttpServerIBinder) service;
                mHttpServerIBinder.onStart();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mHttpServerIBinder.onStop();
        }
    }

}
