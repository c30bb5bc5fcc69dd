/*
 * Handles the access-point route. The user is sent to the system Wi-Fi settings to join the
 * robot's network, and on return the activity checks whether the current configured network starts
 * with "CLOUDSBOT_". If it does, the robot's address is taken as the ".1" host of the phone's
 * subnet, and UpgradingActivity starts with APType and that address. Otherwise an indefinite
 * Snackbar reports the wrong network.
 */
package org.telteto.Activity;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.List;

import org.telteto.MyApplication;
import org.telteto.tools.NetUtil;
import org.torvalio.telteto.BuildConfig;
import org.torvalio.telteto.R;

public class APActivity extends AppCompatActivity {

    /**
     * Request code that ties the settings result back to onActivityResult; results with any other
     * request code are ignored there.
     */
    private static final int CODE_CHANGE_WIFI = 86;
    private final String TAG = "=====" + getClass().getSimpleName() + "===== ";


    private Button btn_wifi_list;
    private String mTargetIP = "";

    private ConstraintLayout mLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap);

        getSupportActionBar().setTitle(R.string.activity_setup_wifi_title);

        init();
    }

    private void init() {
        btn_wifi_list = findViewById(R.id.btn_intent_to_wifi_list);
        mLayout = findViewById(R.id.ap_big_view);

        btn_wifi_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Settings is launched for a result only so that onActivityResult runs when the
                // user comes back; resultCode is never consulted.
                startActivityForResult(intent, CODE_CHANGE_WIFI);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == CODE_CHANGE_WIFI) {
            // Refreshing NetUtil's cached Wi-Fi info first lets the SSID and address read
            // afterwards reflect the network chosen in settings.
            NetUtil.getInstance(this).refreshWifiInfo(this);

            Log.e(TAG, String.valueOf(isTargetAP()));
            Log.e(TAG, String.valueOf(NetUtil.getInstance(this).getSSID()));

            Log.e(TAG, "isTargetAP =  " + isTargetAP());

            if (isTargetAP()) {
                mTargetIP = getGatewayIP();

                Intent upgradingIntent = new Intent(this, UpgradingActivity.class)
                        .putExtra("type", MyApplication.APType)
                        .putExtra("mTargetIP", mTargetIP);
                startActivity(upgradingIntent);
            } else {
                Snackbar.make(mLayout, R.string.wrong_ap, Snackbar.LENGTH_INDEFINITE)
                        .setAction(getResources().getText(R.string.close), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 根据当前ip获取AP的网关地址
     */
    private String getGatewayIP() {
        String localIP = NetUtil.getInstance(this).getInetAddress();
        int hostStart = localIP.lastIndexOf(".") + 1;
        String gatewayIP = localIP.substring(0, hostStart) + "1";

        Log.e(TAG, gatewayIP);

        return gatewayIP;
    }

    private boolean isTargetAP() {
        boolean flag = false;
        final String targetAPName = BuildConfig.APName;
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // With Wi-Fi off there is no list at all.
        if (configuredNetworks == null)
            return flag;
        for (WifiConfiguration w : configuredNetworks) {
            // Configured SSIDs come back wrapped in double quotes, and stripping them lets the
            // prefix compare work; this edits the WifiConfiguration objects in the returned list.
            if (w.SSID.startsWith("\"") && w.SSID.endsWith("\"")) {
                int l = w.SSID.length();
                w.SSID = w.SSID.substring(1, l - 1);
            }
            // Only the currently connected entry counts, and its name must be strictly longer than
            // the prefix, so an SSID of exactly "CLOUDSBOT_" is rejected.
            if (w.status == WifiConfiguration.Status.CURRENT && w.SSID.length() > targetAPName.length()) {
                if (w.SSID.substring(0, targetAPName.length()).equals(targetAPName)) {

                    Log.e(TAG, w.SSID.substring(0, targetAPName.length()));

                    if (!NetUtil.getInstance(this).getSSID().equals(targetAPName))
                        NetUtil.getInstance(this).refreshWifiInfo(this);

                    return true;

                }
            }
        }
        return flag;
    }
}
