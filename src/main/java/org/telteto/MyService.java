/*
 * Deprecated bound service that hosts an AndroidHttpServer on the device's current address at port
 * 8910. The server object is built once, inside the binder, during onCreate. onBind hands that
 * single binder to every client, and the client calls onStart and onStop to run or halt the
 * server.
 */
package org.telteto;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;

import org.telteto.tools.AndroidHttpServer;
import org.telteto.tools.NetUtil;
import org.torvalio.telteto.BuildConfig;

@Deprecated
public class MyService extends Service {

    private final String TAG = getClass().getSimpleName();

    private HttpServerIBinder mIBinder = null;
    private int p = 0;

    public MyService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "service is create");

        // The address is read only once, here, so the server keeps the hostname it was built with
        // even if the network changes later.
        mIBinder = new HttpServerIBinder(NetUtil.getInstance(MyService.this).getInetAddress(), BuildConfig.ServerPort);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "service is destroy");
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }


    class HttpServerIBinder extends Binder {

        private AndroidHttpServer mHttpServer = null;

        HttpServerIBinder(String hostname, int port) {
            mHttpServer = new AndroidHttpServer(getApplicationContext(), hostname, port);
        }

        void onStart() {
            try {
                // The isAlive check makes a second onStart on a running server do nothing; an
                // IOException from start is only printed.
                if (!mHttpServer.isAlive())
                    mHttpServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        void onStop() {
            if (mHttpServer != null && mHttpServer.isAlive()) {
                mHttpServer.stop();
                mHttpServer = null;
            }
        }

    }


}
