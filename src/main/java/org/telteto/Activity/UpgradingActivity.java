/*
 * Runs one firmware upgrade of a module over Wi-Fi. On creation it starts a local HTTP server on
 * port 8910 that serves the firmware assets. It also starts the shared NetUtil UDP channel with
 * destination port 12002, sends a version query to the module IP taken from the intent, and arms a
 * two-minute failure timer. Replies come back through the NetUtilListener callbacks. A reported
 * version below 241 triggers an upgrade command whose download URL points back at this phone's
 * server, and an "upgrade:" reply containing "ok" cancels the timer and opens the success screen.
 */
package org.telteto.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

import org.telteto.MyApplication;
import org.telteto.tools.AndroidHttpServer;
import org.telteto.tools.NetUtil;
import org.telteto.tools.UpgradeHelp;
import org.telteto.tools.UpgradeHelpImp;
import org.torvalio.telteto.BuildConfig;
import org.torvalio.telteto.R;

/**
 * 固件升级Activity
 *
 */
public class UpgradingActivity extends AppCompatActivity
        implements NetUtil.NetUtilListener{
    private final String TAG = getClass().getSimpleName();

    private Context mContext = null;
    private NetUtil mNetUtil = null;
    private String mTargetIP = "";

    private TextView tv_connect_wifi;
    private TextView tv_upgrade_idea;

    /**
     * Created in init on the thread running onCreate, so mFailRunnable runs there; it is
     * cancelled when an "ok" upgrade reply arrives or the screen is destroyed.
     */
    private Handler mFailedHandler = null;
    private Runnable mFailRunnable = null;

    private AndroidHttpServer mHttpServer = null;

    private final UpgradeHelp mUpgradeHelp = new UpgradeHelpImp();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrading);

        getSupportActionBar().setTitle(getResources().getString(R.string.activity_upgrade_starting_title));

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mFailedHandler.removeCallbacks(mFailRunnable);

        if (mHttpServer != null && mHttpServer.isAlive()) {
            mHttpServer.stop();
            mHttpServer = null;
        }

        // NetUtil is a process-wide singleton, so this listener has to be removed here or later
        // packets would still be dispatched to a finished activity; stop() shuts down its
        // executors, and a later start() gets new ones through check().
        mNetUtil.unregisterNetListener(this);
        mNetUtil.stop();
        mNetUtil = null;
    }

    @Override
    public void onListLength(int mListSize) {}

    @Override
    public void onSend(String tag, byte[] data) {
        Log.e(tag, Arrays.toString(data) + "\n" + (new String(data)));
    }

    /**
     * Called from NetUtil's receive executor thread, not from the UI thread.
     */
    @Override
    public void onRecv(String tag, byte[] data) {
        Log.e(tag, Arrays.toString(data) + "\n" + (new String(data)));

        String str = new String(data);
        if (str.contains("version")) {
            // The comma's index minus the 8 characters of "version:" is the comma's position
            // inside versionStr; for a reply such as "version:1.0.245,ok" the comma is at 15, so t
            // is 7, versionStr is "1.0.245,ok", the cut gives "1.0.245", and the last three
            // characters give 245.
            int t = str.indexOf(",") - 8;
            String versionStr = str.replace("version:", "");
            // t below 3 leaves fewer than three characters to parse, and t beyond versionStr's
            // length would make substring throw, so such replies are dropped.
            if (t < 3 || t > versionStr.length()) {
                Log.e(TAG, "invalid version response");
                return;
            }
            str = versionStr.substring(0, t);

            int version;
            try {
                version = Integer.parseInt(str.substring(str.length() - 3));
            } catch (NumberFormatException e) {
                Log.e(TAG, "invalid version response");
                return;
            }
            Log.e(TAG, String.valueOf(version));

            // Only versions below 241 get an upgrade command; 241 or above leaves the screen
            // waiting until the timer sends it to the failure page.
            if (version < BuildConfig.ModuleVersion) {
                // The URL's host is the phone's own Wi-Fi address, and its port the one
                // AndroidHttpServer is bound to in init; onSend logs the command.
                mUpgradeHelp.sendUpgradeCMD(mNetUtil, mTargetIP);
            }
        } else if (str.contains("upgrade:")) {
            // Skips the 8 characters of "upgrade:" and assumes the reply starts with them;
            // "upgrade:OK" gives "OK", which the checks below compare case-insensitively.
            String upgradeResult = str.substring("upgrade".length() + 1);

            // 升级成功
            if (upgradeResult.toLowerCase().contains("ok")) {
                Log.e(TAG, "result = " + upgradeResult);
                mFailedHandler.removeCallbacks(mFailRunnable);

                // 跳转到升级成功的页面
                startActivity(new Intent(this, UpgradeSuccActivity.class));
                finish();
            } else if (upgradeResult.toLowerCase().contains("fail")
                    || upgradeResult.toLowerCase().contains("busy")) {
                // Only clears NetUtil's queued packets; the failure timer keeps running, so the
                // failure screen still follows unless an "ok" reply arrives first.
                mNetUtil.reset();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void init() {
        mContext = this;

        // 启动http server服务
        mHttpServer = new AndroidHttpServer(getApplicationContext(), NetUtil.getInstance(this).getInetAddress(), BuildConfig.ServerPort);

        tv_connect_wifi = findViewById(R.id.tv_connect_wifi);
        tv_upgrade_idea = findViewById(R.id.tv_upgrade_idea);

        if (!mHttpServer.isAlive()) {
            try {
                mHttpServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        mFailedHandler = new Handler();

        mNetUtil = NetUtil.getInstance(this);
        mNetUtil.registerNetListener(this);
        // Reloads the current network so the SSID shown and the address used in the upgrade URL
        // reflect the present connection.
        mNetUtil.refreshWifiInfo(this);

        tv_connect_wifi.setText(getResources().getString(R.string.now_connect_wifi) + (mNetUtil.getSSID() == null? "" : mNetUtil.getSSID()));

        // Sets the destination port used for each outgoing datagram; it must be set before start()
        // so the first queued packet already uses it.
        mNetUtil.setSocketPort(BuildConfig.UDPPort);
        mNetUtil.start();

        // 升级方式
        int type = getIntent().getIntExtra("type", 0);
        switch (type) {
            case MyApplication.SmartLinkType:
                tv_upgrade_idea.setText(getResources().getString(R.string.now_using_connect_idea) + " SmartLink");
                break;
            case MyApplication.APType:
                tv_upgrade_idea.setText(getResources().getString(R.string.now_using_connect_idea) + " SoftAP");
                break;
        }

        mTargetIP = getIntent().getStringExtra("mTargetIP");
        Log.e(TAG, String.valueOf(mTargetIP));

        // The query is "version:?\n" followed by one zero byte; without a target IP nothing is
        // sent and only the timeout ends this screen.
        mUpgradeHelp.getModuleVersion(mNetUtil, mTargetIP);

        mFailRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(mContext, UpgradeFailedActivity.class).putExtra("type", type));
                finish();
            }
        };
        // 1000 * 120 = 120000 ms, so the failure screen opens after two minutes without a
        // successful upgrade reply.
        mFailedHandler.postDelayed(mFailRunnable, 1000 * 120);
    }
}
