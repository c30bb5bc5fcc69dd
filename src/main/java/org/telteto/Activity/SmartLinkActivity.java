/*
 * Runs the SmartLink route: the user confirms the SSID prefilled from NetUtil, types the password
 * and starts an EsptouchTask search. The blocking executeForResult call runs on its own executor
 * thread while a cancelable progress dialog is shown, and dismissing that dialog interrupts the
 * task. A result with an address opens UpgradingActivity with SmartLinkType and that address as
 * "mTargetIP". A result without one opens UpgradeFailedActivity with SmartLinkType, and that
 * screen later sends the user to the AP route.
 */
package org.telteto.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.telteto.MyApplication;
import org.telteto.tools.LoginProgressDialog;
import org.telteto.tools.NetUtil;
import org.torvalio.esptouch.EsptouchTask;
import org.torvalio.esptouch.IEsptouchResult;
import org.torvalio.telteto.R;

public class SmartLinkActivity extends AppCompatActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final String TAG = "=====" + getClass().getSimpleName() + "===== ";
    /**
     * Same value as APActivity's request code; each activity checks only the results it requested
     * itself.
     */
    private static final int CODE_CHANGE_WIFI = 86;
    private Context mContext = null;

    private EditText edit_ssid;
    private EditText edit_pwd;
    private Button btn_search_n_upgrade;
    private Button btn_choose_other_wifi;
    private String mTargetIP = "";

    private LoginProgressDialog mSearchDialog = null;

    /**
     * Replaced on every new search, and the dialog's dismiss listener interrupts whichever task
     * was assigned last.
     */
    private EsptouchTask esptouchTask = null;

    private CheckBox cb_show_pwd = null;

    private ConstraintLayout mLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smartlink);

        getSupportActionBar().setTitle(R.string.activity_setup_wifi_title);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing only a showing dialog keeps its window from leaking; the dismiss also fires
        // the listener, which interrupts a running search.
        if (mSearchDialog != null && mSearchDialog.isShowing())
            mSearchDialog.dismiss();
        mSearchDialog = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_choose_other_wifi: {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, CODE_CHANGE_WIFI);
                break;
            }
            case R.id.btn_search_n_upgrade: {
                String pwd = edit_pwd.getText().toString();
                String ssid = edit_ssid.getText().toString();

                // There are three guards: a non-blank SSID, a known BSSID for the current network,
                // and no search already running. A showing dialog marks a running search, so a
                // second tap cannot launch a parallel task.
                if (!ssid.trim().equals("")
                        && NetUtil.getInstance(this).getBSSID() != null
                        && !mSearchDialog.isShowing()) {

                    mSearchDialog.show();

                    esptouchTask =
                            new EsptouchTask(ssid, NetUtil.getInstance(this).getBSSID(), pwd, 60000, this);
                    // onDestroy clears the field while the search may still run.
                    final LoginProgressDialog searchDialog = mSearchDialog;
                    ExecutorService searchExecutor = Executors.newSingleThreadExecutor();
                    searchExecutor
                            .execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Blocks this worker thread until the task returns; every
                                    // search creates a new single-thread executor, shut down
                                    // once this task ends.
                                    IEsptouchResult result = esptouchTask.executeForResult();
                                    // A missing address or host string is treated as no robot
                                    // answering, so the failure screen is shown.
                                    if (result.getInetAddress() == null || result.getInetAddress().getHostAddress() == null) {

                                        Log.e(TAG, "robot can't use this wifi");

                                        if (searchDialog.isShowing())
                                            searchDialog.dismiss();

                                        // mContext is used here because this, inside the anonymous
                                        // Runnable, refers to the Runnable and not the activity.
                                        startActivity(new Intent(mContext, UpgradeFailedActivity.class)
                                                .putExtra("type", MyApplication.SmartLinkType));
                                    } else {
                                        if (searchDialog.isShowing())
                                            searchDialog.dismiss();

                                        mTargetIP = result.getInetAddress().getHostAddress();
                                        Log.e(TAG, mTargetIP);

                                        Intent intent = new Intent(mContext, UpgradingActivity.class)
                                                .putExtra("type", MyApplication.SmartLinkType)
                                                .putExtra("mTargetIP", mTargetIP);
                                        startActivity(intent);
                                    }
                                }
                            });
                    searchExecutor.shutdown();
                } else {
                    // A missing BSSID or a running search falls through silently; only a blank
                    // SSID gets a message.
                    if (ssid.trim().equals("")) {
                        Snackbar.make(btn_search_n_upgrade, R.string.ssid_is_empty, Snackbar.LENGTH_INDEFINITE)
                                .setAction(getResources().getText(R.string.close), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == CODE_CHANGE_WIFI) {
            NetUtil.getInstance(this).refreshWifiInfo(this);
            // After the user picks a network in settings, the refreshed SSID replaces the field
            // and the password is cleared, because it was typed for the previous network.
            edit_ssid.setText(NetUtil.getInstance(this).getSSID());
            edit_ssid.setSelection(edit_ssid.length());
            edit_pwd.setText("");

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            edit_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            edit_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Switching the transformation method can move the caret, so it is put back at the end of
        // the text.
        edit_pwd.setSelection(edit_pwd.getText().length());
    }


    private void init() {
        mContext = this;

        edit_pwd = findViewById(R.id.edit_pwd);
        edit_ssid = findViewById(R.id.edit_ssid);
        btn_search_n_upgrade = findViewById(R.id.btn_search_n_upgrade);
        btn_choose_other_wifi = findViewById(R.id.btn_choose_other_wifi);
        cb_show_pwd = findViewById(R.id.cb_show_pwd);
        mLayout = findViewById(R.id.smartLink_big_view);

        btn_search_n_upgrade.setOnClickListener(this);
        btn_choose_other_wifi.setOnClickListener(this);
        cb_show_pwd.setOnCheckedChangeListener(this);

        edit_ssid.setText(NetUtil.getInstance(this).getSSID());
        edit_ssid.setSelection(edit_ssid.length());

        // The dialog starts with an empty message, and because it is cancelable the back key can
        // dismiss it, which stops the search through the listener below.
        mSearchDialog = new LoginProgressDialog(this, "");
        mSearchDialog.setIndeterminate(false);
        mSearchDialog.setCancelable(true);
        mSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface view) {
                esptouchTask.interrupt();
            }
        });

    }

}
